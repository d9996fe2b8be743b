// Stand-in for Google Play Games services: keeps the player, achievements, leaderboard scores and saved games in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One in-memory games service. Connecting a client that holds API signs the player in; signOut
 * signs them out until the next connect. Calls made without a signed-in, connected client answer
 * status SIGN_IN_REQUIRED and change nothing.
 */
public final class Games {
    private static final Object LOCK = new Object();
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SNAPSHOT_NOT_FOUND = 4000;
    private static final int STATE_REVEALED = 1;
    private static final String PLAYER_NAME = "Stand-in Player";
    private static final Player PLAYER = () -> PLAYER_NAME;

    private static boolean signedIn;
    /** Achievement id to unlocked. An id becomes known when unlocked or seeded by a test. */
    private static final Map<String, Boolean> achievements = new LinkedHashMap<String, Boolean>();
    /** Leaderboard id to holder display name to best score. */
    private static final Map<String, Map<String, Long>> scores =
            new HashMap<String, Map<String, Long>>();
    /** Saved game name to its committed contents. */
    private static final Map<String, byte[]> snapshots = new HashMap<String, byte[]>();
    /** Saved game name (also the conflict id) to {opened version, conflicting version}. */
    private static final Map<String, byte[][]> conflicts = new HashMap<String, byte[][]>();
    /** Saved games handed out by open and not yet committed or discarded. */
    private static final Set<Slot> openSlots = new HashSet<Slot>();

    public static final Scope SCOPE_GAMES = new Scope("games");
    public static final Api API = new Api(() -> {
        synchronized (LOCK) {
            signedIn = true;
        }
    });

    public static final Players Players = client -> ready(client) ? PLAYER : null;

    public static final Achievements Achievements = new Achievements() {
        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client,
                boolean forceReload) {
            final Status status = status(client);
            List<Achievement> list = new ArrayList<Achievement>();
            synchronized (LOCK) {
                if (status.isSuccess()) {
                    for (Map.Entry<String, Boolean> entry : achievements.entrySet()) {
                        list.add(new StoredAchievement(entry.getKey(), entry.getValue()));
                    }
                }
            }
            final AchievementBuffer buffer = new AchievementBuffer(list);
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public AchievementBuffer getAchievements() {
                    return buffer;
                }

                @Override
                public void release() {
                    buffer.release();
                }
            });
        }

        @Override
        public void unlock(GoogleApiClient client, String id) {
            synchronized (LOCK) {
                // A client that is not ready is silently ignored here, whereas the real API throws
                // IllegalStateException when the client is not connected.
                if (ready(client)) achievements.put(id, true);
            }
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    };

    /** All time spans and collections share one table; higher scores rank first. */
    public static final Leaderboards Leaderboards = new Leaderboards() {
        @Override
        public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client,
                String leaderboardId, long score) {
            synchronized (LOCK) {
                Status status = status(client);
                if (status.isSuccess()) {
                    Map<String, Long> table = scores.get(leaderboardId);
                    if (table == null) {
                        scores.put(leaderboardId, table = new HashMap<String, Long>());
                    }
                    // Always keeps the higher score, while the real service keeps the better score
                    // by the leaderboard's own order, which can rank lower scores first.
                    table.merge(PLAYER_NAME, score, Math::max);
                }
                return new PendingResult<SubmitScoreResult>(new Answer(status));
            }
        }

        // span and leaderboardCollection are ignored, and the page holds at most the player's own
        // entry, whereas the real service returns up to maxResults scores around the player.
        @Override
        public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client,
                String leaderboardId, int span, int leaderboardCollection, int maxResults,
                boolean forceReload) {
            final Status status = status(client);
            List<LeaderboardScore> page = new ArrayList<LeaderboardScore>();
            synchronized (LOCK) {
                Map<String, Long> table = scores.get(leaderboardId);
                Long best = (table != null) ? table.get(PLAYER_NAME) : null;
                if (status.isSuccess() && best != null && maxResults > 0) {
                    long rank = 1;
                    for (long other : table.values()) {
                        if (other > best) ++rank;
                    }
                    page.add(new RankedScore(rank, PLAYER_NAME));
                }
            }
            final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(page);
            return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public LeaderboardScoreBuffer getScores() {
                    return buffer;
                }

                @Override
                public void release() {
                    buffer.release();
                }
            });
        }
    };

    public static final Snapshots Snapshots = new Snapshots() {
        @Override
        public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name,
                boolean createIfNotFound) {
            synchronized (LOCK) {
                if (!ready(client)) return opened(SIGN_IN_REQUIRED, null, null, null);
                byte[][] conflict = conflicts.get(name);
                if (conflict != null) {
                    return opened(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, new Slot(name, conflict[0]),
                            new Slot(name, conflict[1]), name);
                }
                byte[] data = snapshots.get(name);
                if (data == null && createIfNotFound) snapshots.put(name, data = new byte[0]);
                if (data == null) return opened(SNAPSHOT_NOT_FOUND, null, null, null);
                Slot slot = new Slot(name, data);
                openSlots.add(slot);
                return opened(0, slot, null, null);
            }
        }

        @Override
        public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client,
                String conflictId, Snapshot snapshot) {
            synchronized (LOCK) {
                if (!ready(client)) return opened(SIGN_IN_REQUIRED, null, null, null);
                if (conflicts.remove(conflictId) == null) {
                    return opened(SNAPSHOT_NOT_FOUND, null, null, null);
                }
                byte[] data = snapshot.getSnapshotContents().readFully();
                snapshots.put(conflictId, data);
                return opened(0, new Slot(conflictId, data), null, null);
            }
        }

        @Override
        public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client,
                Snapshot snapshot, SnapshotMetadataChange metadataChange) {
            synchronized (LOCK) {
                Status status = status(client);
                if (status.isSuccess()) {
                    Slot slot = (Slot) snapshot;
                    // metadataChange is ignored, so no description is stored, unlike the real
                    // service, which applies it to the saved game's metadata.
                    snapshots.put(slot.name, slot.readFully());
                    openSlots.remove(slot);
                }
                return new PendingResult<CommitSnapshotResult>(new Answer(status));
            }
        }

        @Override
        public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
            synchronized (LOCK) {
                openSlots.remove(snapshot);
            }
        }
    };

    private Games() {
    }

    /**
     * client is ignored and nothing is returned, whereas the real signOut returns a
     * PendingResult<Status>.
     */
    public static void signOut(GoogleApiClient client) {
        synchronized (LOCK) {
            signedIn = false;
        }
    }

    /** Forgets the player's sign-in, achievements, scores, saved games and conflicts. */
    public static void resetForTest() {
        synchronized (LOCK) {
            signedIn = false;
            achievements.clear();
            scores.clear();
            snapshots.clear();
            conflicts.clear();
            openSlots.clear();
        }
        GoogleApiClient.setConnectFailureForTest(0, false);
    }

    /** Makes these achievement ids known, still locked, as if the game had them defined. */
    public static void seedAchievementsForTest(String... ids) {
        synchronized (LOCK) {
            for (String id : ids) {
                if (!achievements.containsKey(id)) achievements.put(id, false);
            }
        }
    }

    /** Puts another player's best score on a leaderboard. */
    public static void seedScoreForTest(String leaderboardId, String holder, long score) {
        synchronized (LOCK) {
            if (!scores.containsKey(leaderboardId)) {
                scores.put(leaderboardId, new HashMap<String, Long>());
            }
            scores.get(leaderboardId).put(holder, score);
        }
    }

    /**
     * Makes opening saved game name answer a conflict (conflict id: name) between the opened
     * and the conflicting contents, until resolveConflict picks one.
     */
    public static void seedSnapshotConflictForTest(String name, byte[] opened,
            byte[] conflicting) {
        synchronized (LOCK) {
            conflicts.put(name, new byte[][] {opened.clone(), conflicting.clone()});
        }
    }

    /** Whether a saved game of that name was opened and is not yet committed or discarded. */
    public static boolean isOpenForTest(String name) {
        synchronized (LOCK) {
            for (Slot slot : openSlots) {
                if (slot.name.equals(name)) return true;
            }
            return false;
        }
    }

    private static boolean ready(GoogleApiClient client) {
        synchronized (LOCK) {
            return signedIn && client != null && client.isConnected();
        }
    }

    private static Status status(GoogleApiClient client) {
        return new Status(ready(client) ? 0 : SIGN_IN_REQUIRED);
    }

    private static PendingResult<Snapshots.OpenSnapshotResult> opened(int code,
            final Snapshot snapshot, final Snapshot conflicting, final String conflictId) {
        final Status status = new Status(code);
        return new PendingResult<Snapshots.OpenSnapshotResult>(new Snapshots.OpenSnapshotResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public Snapshot getSnapshot() {
                return snapshot;
            }

            @Override
            public Snapshot getConflictingSnapshot() {
                return conflicting;
            }

            @Override
            public String getConflictId() {
                return conflictId;
            }
        });
    }

    private static final class Answer implements Leaderboards.SubmitScoreResult,
            Snapshots.CommitSnapshotResult {
        private final Status status;

        Answer(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public void release() {
        }
    }

    private static final class StoredAchievement implements Achievement {
        private final String id;
        private final boolean unlocked;

        StoredAchievement(String id, boolean unlocked) {
            this.id = id;
            this.unlocked = unlocked;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public int getState() {
            return unlocked ? STATE_UNLOCKED : STATE_REVEALED;
        }
    }

    private static final class RankedScore implements LeaderboardScore {
        private final long rank;
        private final String holder;

        RankedScore(long rank, String holder) {
            this.rank = rank;
            this.holder = holder;
        }

        @Override
        public long getRank() {
            return rank;
        }

        @Override
        public String getDisplayRank() {
            return "#" + rank;
        }

        @Override
        public String getScoreHolderDisplayName() {
            return holder;
        }
    }

    /** An opened saved game: its name and the contents written since opening. */
    private static final class Slot implements Snapshot, SnapshotContents {
        private final String name;
        private byte[] data;

        Slot(String name, byte[] data) {
            this.name = name;
            this.data = data.clone();
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return this;
        }

        @Override
        public synchronized byte[] readFully() {
            return data.clone();
        }

        @Override
        public synchronized boolean writeBytes(byte[] content) {
            data = content.clone();
            return true;
        }
    }
}
