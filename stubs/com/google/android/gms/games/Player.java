// Stand-in for Google Play Games' Player: the signed-in player, known by display name.
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();
}
