/*
 * Stand-in for Play Games Services (the real one is not served by any registry). A list of
 * achievements in the order they first appeared; once released it holds nothing.
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.Releasable;

import java.util.Collections;
import java.util.List;

public class AchievementBuffer implements Releasable {
    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int index) {
        return achievements.get(index);
    }

    @Override
    public void release() {
        achievements = Collections.emptyList();
    }
}
