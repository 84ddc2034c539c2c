/*
 * Stand-in for Play Games Services v2's PlayGames (not served): hands out the clients, each kept
 * in the app's own storage (see the client classes).
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(initialized(activity));
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(initialized(activity));
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient(initialized(activity));
    }

    private static Activity initialized(Activity activity) {
        if (!PlayGamesSdk.initialized) throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        return activity;
    }
}
