// Stand-in for Google Play Games' players API (answered in memory by Games.Players).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    /** The signed-in player, or null when the client is not connected or signed out. */
    Player getCurrentPlayer(GoogleApiClient client);
}
