/*
 * Stand-in for Play Games Services (the real one is not served by any registry). A snapshot of one
 * achievement; its name is its id and its description is empty.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;
    private final long lastUpdatedTimestamp;

    public Achievement(String achievementId, int type, int state, int currentSteps, int totalSteps, long lastUpdatedTimestamp) {
        this.achievementId = achievementId;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return achievementId;
    }

    public String getDescription() {
        return "";
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }
}
