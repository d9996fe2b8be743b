// Stand-in for Google Play Games' LeaderboardScore: one holder's place on a leaderboard.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRank();

    /** The rank as shown, e.g. "#1". */
    String getDisplayRank();

    String getScoreHolderDisplayName();
}
