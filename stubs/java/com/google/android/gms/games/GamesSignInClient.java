/*
 * Stand-in for Play Games Services (the real one is not served by any registry). The one local
 * player is signed out until signIn() is called, and stays signed in for the rest of the process.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    private static boolean signedIn = false;

    GamesSignInClient() {
    }

    static synchronized boolean isSignedIn() {
        return signedIn;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(isSignedIn()));
    }

    public Task<AuthenticationResult> signIn() {
        synchronized (GamesSignInClient.class) {
            signedIn = true;
        }
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
