/*
 * Stand-in for Play Games Services (the real one is not served by any registry). A list of scores,
 * best first; once released it holds nothing.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.Releasable;

import java.util.Collections;
import java.util.List;

public class LeaderboardScoreBuffer implements Releasable {
    private List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        this.scores = scores;
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int index) {
        return scores.get(index);
    }

    @Override
    public void release() {
        scores = Collections.emptyList();
    }
}
