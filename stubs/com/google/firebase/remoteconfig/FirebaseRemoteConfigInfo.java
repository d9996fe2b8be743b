// Stand-in for Firebase Remote Config's info: how the last fetch went.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    /** -1 success, 0 no fetch yet, 1 failure. */
    int getLastFetchStatus();
}
