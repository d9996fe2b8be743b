// Stand-in for Google Play Games' SnapshotMetadata: names a saved game picked on a selection screen.
package com.google.android.gms.games.snapshot;

import android.os.Parcelable;

public interface SnapshotMetadata extends Parcelable {
    String getUniqueName();
}
