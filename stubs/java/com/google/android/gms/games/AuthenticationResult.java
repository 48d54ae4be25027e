/*
 * Stand-in for Play Games Services (the real one is not served by any registry). Says whether the
 * local player was signed in when the request was answered.
 */
package com.google.android.gms.games;

public class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
