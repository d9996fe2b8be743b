// Stand-in for the Facebook SDK's profile tracker: hears of each current-profile change.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Tracks from construction on. A change is told on the main looper, as a broadcast would be. */
public abstract class ProfileTracker {
    private static final List<ProfileTracker> tracking = new ArrayList<ProfileTracker>();

    /**
     * Registers even before sdkInitialize in this stub, unlike the SDK, whose tracker constructor
     * throws when the SDK is not initialized.
     */
    public ProfileTracker() {
        synchronized (tracking) {
            tracking.add(this);
        }
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public boolean isTracking() {
        synchronized (tracking) {
            return tracking.contains(this);
        }
    }

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    static void profileChanged(final Profile oldProfile, final Profile newProfile) {
        final List<ProfileTracker> trackers;
        synchronized (tracking) {
            trackers = new ArrayList<ProfileTracker>(tracking);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ProfileTracker tracker : trackers) {
                    if (tracker.isTracking()) {
                        tracker.onCurrentProfileChanged(oldProfile, newProfile);
                    }
                }
            }
        });
    }

    static void clearForTest() {
        synchronized (tracking) {
            tracking.clear();
        }
    }
}
