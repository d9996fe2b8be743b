// Stand-in for Google Play Games' saved games API (answered in memory by Games.Snapshots).
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Snapshots {
    PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name,
            boolean createIfNotFound);

    /** Keeps snapshot's contents as the saved game of conflictId's conflict. */
    PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot);

    PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange metadataChange);

    /** Closes the snapshot without keeping what was written to it. */
    void discardAndClose(GoogleApiClient client, Snapshot snapshot);

    /** On a conflict the status is not success and both versions are given. */
    interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    interface CommitSnapshotResult extends Result {
    }
}
