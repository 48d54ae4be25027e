/*
 * Stand-in for Play Games Services (the real one is not served by any registry). Stands for the
 * game server: keeps each player's best score per leaderboard id (larger is better) for the life of
 * the process, answers score windows ranked best first, and names each leaderboard screen by an
 * intent action.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    /**
     * Leaderboard id to the best entry of each player on it.
     */
    private static final Map<String, Map<Player, Entry>> leaderboards = new HashMap<>();

    private static final class Entry {
        final Player player;
        final long score;
        final long timestampMillis;

        Entry(Player player, long score, long timestampMillis) {
            this.player = player;
            this.score = score;
            this.timestampMillis = timestampMillis;
        }
    }

    /**
     * A leaderboard and a window of its scores.
     */
    public static class LeaderboardScores implements Releasable {
        private final Leaderboard leaderboard;
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            this.leaderboard = leaderboard;
            this.scores = scores;
        }

        public Leaderboard getLeaderboard() {
            return leaderboard;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        @Override
        public void release() {
            scores.release();
        }
    }

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        keepBest(leaderboardId, score);
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        keepBest(leaderboardId, score);
        return Tasks.forResult(new ScoreSubmissionData(leaderboardId));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(window(leaderboardId, maxResults, false)));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(window(leaderboardId, maxResults, true)));
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        List<Entry> ranked = ranked(leaderboardId);
        LeaderboardScore score = null;
        for (int i = 0; i < ranked.size(); ++i) {
            if (ranked.get(i).player.equals(PlayersClient.LOCAL_PLAYER)) {
                score = toScore(ranked.get(i), i);
                break;
            }
        }
        return Tasks.forResult(new AnnotatedData<>(score));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ALL_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    /**
     * Keeps the score only if it beats the current player's best on that leaderboard.
     */
    private static synchronized void keepBest(String leaderboardId, long score) {
        Map<Player, Entry> entries = leaderboards.computeIfAbsent(leaderboardId, id -> new HashMap<>());
        Entry best = entries.get(PlayersClient.LOCAL_PLAYER);
        if (best == null || score > best.score) {
            entries.put(PlayersClient.LOCAL_PLAYER, new Entry(PlayersClient.LOCAL_PLAYER, score, System.currentTimeMillis()));
        }
    }

    /**
     * All entries, best first; equal scores keep the earlier submission first.
     */
    private static synchronized List<Entry> ranked(String leaderboardId) {
        List<Entry> ranked = new ArrayList<>(leaderboards.getOrDefault(leaderboardId, new HashMap<>()).values());
        ranked.sort((a, b) -> a.score != b.score
                ? Long.compare(b.score, a.score)
                : Long.compare(a.timestampMillis, b.timestampMillis));
        return ranked;
    }

    /**
     * At most maxResults scores. The top window starts at rank 1; the centred one is placed around
     * the current player's entry when there is one.
     */
    private static LeaderboardScores window(String leaderboardId, int maxResults, boolean centred) {
        List<Entry> ranked = ranked(leaderboardId);
        int size = Math.max(0, maxResults);
        int start = 0;
        if (centred) {
            for (int i = 0; i < ranked.size(); ++i) {
                if (ranked.get(i).player.equals(PlayersClient.LOCAL_PLAYER)) {
                    start = Math.max(0, Math.min(i - size / 2, ranked.size() - size));
                    break;
                }
            }
        }
        int end = Math.min(ranked.size(), start + size);

        List<LeaderboardScore> scores = new ArrayList<>();
        for (int i = start; i < end; ++i) {
            scores.add(toScore(ranked.get(i), i));
        }
        return new LeaderboardScores(new Leaderboard(leaderboardId), new LeaderboardScoreBuffer(scores));
    }

    private static LeaderboardScore toScore(Entry entry, int index) {
        return new LeaderboardScore(String.valueOf(index + 1), entry.score, entry.player, entry.timestampMillis);
    }
}
