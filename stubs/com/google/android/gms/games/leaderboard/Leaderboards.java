// Stand-in for Google Play Games' leaderboards API (answered in memory by Games.Leaderboards).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;

/**
 * Declares only score submission and player-centred loading, where the real Leaderboards interface
 * has many more methods.
 */
public interface Leaderboards {
    PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client,
            String leaderboardId, long score);

    PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection, int maxResults,
            boolean forceReload);

    interface SubmitScoreResult extends Result, Releasable {
    }

    interface LoadScoresResult extends Result, Releasable {
        LeaderboardScoreBuffer getScores();
    }
}
