// Stand-in for Google Play Games' AchievementBuffer: a list of loaded achievements, emptied by release().
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    public void release() {
        achievements.clear();
    }
}
