/*
 * Stand-in for Play Games Services (the real one is not served by any registry). A player with an
 * id and a display name; two players are equal when their ids are.
 */
package com.google.android.gms.games;

public class Player {
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Player && playerId.equals(((Player) other).playerId);
    }

    @Override
    public int hashCode() {
        return playerId.hashCode();
    }
}
