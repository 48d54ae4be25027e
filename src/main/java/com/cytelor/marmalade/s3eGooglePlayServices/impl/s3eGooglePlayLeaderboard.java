/*
 * Converts a loaded set of leaderboard scores into plain objects for native code. It copies the
 * leaderboard's metadata and each score entry, so nothing refers to the buffer after the loading
 * task releases it.
 */
package com.cytelor.marmalade.s3eGooglePlayServices.impl;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

public class s3eGooglePlayLeaderboard {
    public String id;
    public String name;
    public int scoreOrder;
    public s3eGooglePlayLeaderboardScore[] scores;

    public s3eGooglePlayLeaderboard(String reqID, LeaderboardsClient.LeaderboardScores leaderboard) {
        Leaderboard leaderboardinfo = leaderboard.getLeaderboard();
        // When the result carries no leaderboard metadata, the id the caller requested is used,
        // with a placeholder name and a score order of 0.
        if (leaderboardinfo != null) {
            name = leaderboardinfo.getDisplayName();
            id = leaderboardinfo.getLeaderboardId();
            scoreOrder = leaderboardinfo.getScoreOrder();
        } else {
            // Fall back to the requested id
            name = "???";
            id = reqID;
            scoreOrder = 0;
        }

        LeaderboardScoreBuffer buffer = leaderboard.getScores();
        int count = buffer.getCount();

        // The array length equals the buffer's count, so an empty buffer gives an empty array, not
        // null.
        scores = new s3eGooglePlayLeaderboardScore[count];
        for (int i = 0; i < count; ++i) {
            scores[i] = new s3eGooglePlayLeaderboardScore(buffer.get(i));
        }
    }
}
