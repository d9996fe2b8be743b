// Stand-in for Google Play Games' achievements API (answered in memory by Games.Achievements).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;

public interface Achievements {
    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);

    void unlock(GoogleApiClient client, String id);

    /** The list screen's intent, action "com.google.android.gms.games.SHOW_ACHIEVEMENTS". */
    Intent getAchievementsIntent(GoogleApiClient client);

    interface LoadAchievementsResult extends Result, Releasable {
        AchievementBuffer getAchievements();
    }
}
