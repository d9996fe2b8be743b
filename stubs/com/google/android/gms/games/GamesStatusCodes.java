// Stand-in for Google Play Games' status codes: those the game reads.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    /** Scores loaded from the cache because the network could not be reached. */
    public static final int STATUS_NETWORK_ERROR_STALE_DATA = 3;
    /** The saved game opened has a conflicting version to resolve. */
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

    private GamesStatusCodes() {
    }
}
