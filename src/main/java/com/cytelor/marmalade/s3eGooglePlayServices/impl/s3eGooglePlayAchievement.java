/*
 * Copies an Achievement into public fields for native code. currentSteps and totalSteps are filled
 * only for incremental achievements and stay 0 otherwise.
 */
package com.cytelor.marmalade.s3eGooglePlayServices.impl;

import com.google.android.gms.games.achievement.Achievement;

public class s3eGooglePlayAchievement {
    public String id;
    public String name;
    public String description;

    public int type;
    public int status;

    public int currentSteps;
    public int totalSteps;
    public int lastUpdate;

    public s3eGooglePlayAchievement(Achievement ach) {
        id = ach.getAchievementId();
        name = ach.getName();
        description = ach.getDescription();
        type = ach.getType();
        status = ach.getState();
        if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
            currentSteps = ach.getCurrentSteps();
            totalSteps = ach.getTotalSteps();
        }
        // Milliseconds are divided down to whole seconds and cast to int, so 5999 ms becomes 5.
        lastUpdate = (int)(ach.getLastUpdatedTimestamp() / 1000);
    }
}
