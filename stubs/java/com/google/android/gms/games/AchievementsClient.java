/*
 * Stand-in for Play Games Services (the real one is not served by any registry). Stands for the
 * game server: an achievement appears when it is first unlocked, revealed or given steps, and is
 * kept for the life of the process. Giving steps makes it incremental out of TOTAL_STEPS; reaching
 * that unlocks it.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    /**
     * Every incremental achievement has this many steps (the real service takes it from the game's
     * configuration).
     */
    public static final int TOTAL_STEPS = 100;

    /**
     * Achievement id to its latest snapshot, in the order they first appeared.
     */
    private static final Map<String, Achievement> achievements = new LinkedHashMap<>();

    AchievementsClient() {
    }

    public void unlock(String id) {
        unlockNow(id);
    }

    public Task<Void> unlockImmediate(String id) {
        unlockNow(id);
        return Tasks.forResult(null);
    }

    public void reveal(String id) {
        revealNow(id);
    }

    public Task<Void> revealImmediate(String id) {
        revealNow(id);
        return Tasks.forResult(null);
    }

    public void setSteps(String id, int numSteps) {
        setStepsNow(id, numSteps);
    }

    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        return Tasks.forResult(setStepsNow(id, numSteps));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        synchronized (AchievementsClient.class) {
            return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    /**
     * Unlocking one that is already unlocked changes nothing.
     */
    private static synchronized void unlockNow(String id) {
        Achievement old = achievements.get(id);
        if (old != null && old.getState() == Achievement.STATE_UNLOCKED) {
            return;
        }
        int type = old != null ? old.getType() : Achievement.TYPE_STANDARD;
        int steps = type == Achievement.TYPE_INCREMENTAL ? TOTAL_STEPS : 0;
        put(id, type, Achievement.STATE_UNLOCKED, steps);
    }

    /**
     * Revealing one that is already known (revealed or unlocked) changes nothing.
     */
    private static synchronized void revealNow(String id) {
        if (!achievements.containsKey(id)) {
            put(id, Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0);
        }
    }

    /**
     * Steps never go down and stop at TOTAL_STEPS. Answers whether the achievement is now unlocked.
     */
    private static synchronized boolean setStepsNow(String id, int numSteps) {
        Achievement old = achievements.get(id);
        boolean unlocked = old != null && old.getState() == Achievement.STATE_UNLOCKED;
        int steps = Math.max(0, Math.min(numSteps, TOTAL_STEPS));
        if (old != null && old.getType() == Achievement.TYPE_INCREMENTAL) {
            steps = Math.max(steps, old.getCurrentSteps());
        }
        if (unlocked || steps >= TOTAL_STEPS) {
            unlocked = true;
            steps = TOTAL_STEPS;
        }
        put(id, Achievement.TYPE_INCREMENTAL, unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED, steps);
        return unlocked;
    }

    private static void put(String id, int type, int state, int steps) {
        int totalSteps = type == Achievement.TYPE_INCREMENTAL ? TOTAL_STEPS : 0;
        achievements.put(id, new Achievement(id, type, state, steps, totalSteps, System.currentTimeMillis()));
    }
}
