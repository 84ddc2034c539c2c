/*
 * Stand-in for Play Games Services v2's PlayersClient (not served): the signed-in player, whose
 * id is drawn once and kept in the SharedPreferences "play-games".
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Random;

public final class PlayersClient {
    private final SharedPreferences account;

    PlayersClient(Context context) {
        account = GamesSignInClient.account(context);
    }

    public Task<Player> getCurrentPlayer() {
        if (!account.getBoolean(GamesSignInClient.SIGNED_IN, false)) {
            return Tasks.forException(new IllegalStateException("No player is signed in"));
        }
        String id = account.getString("player-id", "");
        if (id.isEmpty()) {
            id = String.valueOf(1_000_000_000L + new Random().nextInt(Integer.MAX_VALUE));
            account.edit().putString("player-id", id).apply();
        }
        return Tasks.forResult(new Player(id));
    }
}
