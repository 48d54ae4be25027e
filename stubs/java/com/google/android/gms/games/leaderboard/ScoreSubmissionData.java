/*
 * Stand-in for Play Games Services (the real one is not served by any registry). Answers an
 * immediate score submission with the leaderboard it went to.
 */
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
    private final String leaderboardId;

    public ScoreSubmissionData(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }
}
