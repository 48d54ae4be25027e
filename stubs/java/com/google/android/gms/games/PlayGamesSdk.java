/*
 * Stand-in for Play Games Services (the real one is not served by any registry). Initialising the
 * SDK only marks it initialised; PlayGames refuses to hand out clients before that.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private static boolean initialized = false;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        }
    }
}
