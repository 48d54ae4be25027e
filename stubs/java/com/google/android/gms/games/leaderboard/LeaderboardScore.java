/*
 * Stand-in for Play Games Services (the real one is not served by any registry). One player's best
 * score on a leaderboard, with its rank as text ("1" for the best) and the time it was submitted.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final String displayRank;
    private final long rawScore;
    private final Player scoreHolder;
    private final long timestampMillis;

    public LeaderboardScore(String displayRank, long rawScore, Player scoreHolder, long timestampMillis) {
        this.displayRank = displayRank;
        this.rawScore = rawScore;
        this.scoreHolder = scoreHolder;
        this.timestampMillis = timestampMillis;
    }

    public String getDisplayRank() {
        return displayRank;
    }

    public long getRawScore() {
        return rawScore;
    }

    public String getDisplayScore() {
        return Long.toString(rawScore);
    }

    public String getScoreHolderDisplayName() {
        return scoreHolder.getDisplayName();
    }

    public Player getScoreHolder() {
        return scoreHolder;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }
}
