package com.torderen.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helpers for the Google API client.
 */
public final class GoogleHelper {
    private GoogleHelper() {
    }

    public static final class ErrorDialogHelper {
        private ErrorDialogHelper() {
        }

        /**
         * Starts the resolution of a failed connection; its outcome reaches the activity's
         * onActivityResult with requestCode. Without a resolution, message is shown instead.
         * @return true while a resolution is under way.
         */
        public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
                ConnectionResult result, int requestCode, String message) {
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(activity, requestCode);
                    return true;
                } catch (IntentSender.SendIntentException e) {
                    // The resolution could not be started: try connecting again.
                    client.connect();
                    return false;
                }
            }
            new AlertDialog.Builder(activity).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }
    }
}
