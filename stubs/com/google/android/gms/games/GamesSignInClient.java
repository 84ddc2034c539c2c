/*
 * Stand-in for Play Games Services v2's GamesSignInClient (not served). The device has one
 * player: signIn() signs it in and remembers that in the SharedPreferences "play-games", which
 * isAuthenticated() reads.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    static final String SIGNED_IN = "signed-in";
    private final SharedPreferences account;

    GamesSignInClient(Context context) {
        account = account(context);
    }

    public Task<AuthenticationResult> signIn() {
        account.edit().putBoolean(SIGNED_IN, true).apply();
        return isAuthenticated();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(account.getBoolean(SIGNED_IN, false)));
    }

    static SharedPreferences account(Context context) {
        return context.getSharedPreferences("play-games", Context.MODE_PRIVATE);
    }
}
