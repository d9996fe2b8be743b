// Stand-in for the Facebook SDK's entry point: marks the in-memory stand-in initialized.
package com.facebook;

import android.content.Context;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

public final class FacebookSdk {
    private static volatile boolean initialized = false;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    /** The stand-in login fails with an error until sdkInitialize was called. */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Forgets the login (without notifying trackers), drops all profile trackers and every other
     * test setting, and the last shown share. Initialization stays, as in a running app.
     */
    public static void resetForTest() {
        AccessToken.setCurrentAccessToken(null);
        Profile.clearForTest();
        ProfileTracker.clearForTest();
        GraphRequest.setFriendsForTest(null);
        LoginManager.declinePermissionsForTest();
        ShareDialog.takeLastShownForTest();
    }
}
