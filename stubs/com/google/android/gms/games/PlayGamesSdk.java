/*
 * Stand-in for Play Games Services v2's PlayGamesSdk (not served): the clients of PlayGames
 * refuse to work until it has been initialized.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static boolean initialized;

    private PlayGamesSdk() {}

    public static void initialize(Context context) {
        initialized = true;
    }
}
