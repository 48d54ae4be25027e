/*
 * Stand-in for Play Games Services (the real one is not served by any registry). There is one local
 * player; getCurrentPlayer() answers it while signed in and fails while signed out.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public static final String LOCAL_PLAYER_ID = "local_player";
    public static final String LOCAL_PLAYER_NAME = "Local Player";

    static final Player LOCAL_PLAYER = new Player(LOCAL_PLAYER_ID, LOCAL_PLAYER_NAME);

    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        if (!GamesSignInClient.isSignedIn()) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(LOCAL_PLAYER);
    }
}
