/*
 * Stand-in for Play Games Services (the real one is not served by any registry). Describes a
 * leaderboard: its display name is its id, and larger scores are always better.
 */
package com.google.android.gms.games.leaderboard;

public class Leaderboard {
    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String leaderboardId;

    public Leaderboard(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public String getDisplayName() {
        return leaderboardId;
    }

    public int getScoreOrder() {
        return SCORE_ORDER_LARGER_IS_BETTER;
    }
}
