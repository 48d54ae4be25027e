/*
 * Copies one LeaderboardScore into public fields for native code, with the rank and score kept
 * both as display strings and, for the score, as a raw long.
 */
package com.cytelor.marmalade.s3eGooglePlayServices.impl;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

public class s3eGooglePlayLeaderboardScore {
    public String rank;
    public long score;
    public String displayScore;
    public String name;
    public String playerID;
    public int timestamp;

    public s3eGooglePlayLeaderboardScore(LeaderboardScore score) {
        rank = score.getDisplayRank();
        this.score = score.getRawScore();
        displayScore = score.getDisplayScore();
        name = score.getScoreHolderDisplayName();
        Player holder = score.getScoreHolder();
        // A score without a holder player gets an empty id instead of null.
        playerID = holder != null ? holder.getPlayerId() : "";
        // Milliseconds become whole seconds truncated to int, so 2500 ms becomes 2.
        timestamp = (int)(score.getTimestampMillis() / 1000);
    }
}
