// Stand-in for Google Play Games' Achievement: one achievement of the player.
package com.google.android.gms.games.achievement;

public interface Achievement {
    int STATE_UNLOCKED = 0;

    String getAchievementId();

    int getState();
}
