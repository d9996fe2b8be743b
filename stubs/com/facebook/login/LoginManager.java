// Stand-in for the Facebook SDK's login manager: logs in at once with an in-memory token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Signs in one stand-in user, with no dialog: every permission asked is granted except those a
 * test declines. The token lasts 60 days. The registered callback hears of each login.
 */
public class LoginManager {
    private static final String USER_ID = "100000000000001";
    private static final String USER_NAME = "Stand-in Player";
    private static final String USER_EMAIL = "player@example.com";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;
    private static final Set<String> declinedForTest = new HashSet<String>();

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /** The last callback registered gets the login results. */
    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Completes on the main looper; with the SDK not initialized the callback gets an error. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final List<String> asked = new ArrayList<String>(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<LoginResult> loginCallback = callback;
                if (!FacebookSdk.isInitialized()) {
                    if (loginCallback != null) loginCallback.onError(new FacebookException(
                            "The SDK has not been initialized."));
                    return;
                }
                List<String> granted = new ArrayList<String>();
                List<String> declined = new ArrayList<String>();
                synchronized (declinedForTest) {
                    for (String permission : asked) {
                        (declinedForTest.contains(permission) ? declined : granted).add(permission);
                    }
                }
                AccessToken token = new AccessToken(USER_ID, granted, declined,
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                AccessToken.setCurrentAccessToken(token);
                if (Profile.getCurrentProfile() == null) {
                    Profile.setCurrentProfile(new Profile(USER_NAME, USER_EMAIL));
                }
                if (loginCallback != null) loginCallback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** The next logins decline these permissions; no arguments declines none. */
    public static void declinePermissionsForTest(String... permissions) {
        synchronized (declinedForTest) {
            declinedForTest.clear();
            declinedForTest.addAll(Arrays.asList(permissions));
        }
    }
}
