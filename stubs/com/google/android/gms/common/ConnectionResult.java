// Stand-in for Google Play services' ConnectionResult: why a connection failed, and whether a sign-in screen can resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
    private final int errorCode;
    private final boolean hasResolution;

    public ConnectionResult(int errorCode, boolean hasResolution) {
        this.errorCode = errorCode;
        this.hasResolution = hasResolution;
    }

    public boolean hasResolution() {
        return hasResolution;
    }

    /**
     * Starts the sign-in screen (action "com.google.android.gms.common.RESOLVE_CONNECTION") for
     * a result with requestCode. Throws when there is nothing to start.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!hasResolution) throw new IntentSender.SendIntentException("No resolution");
        try {
            activity.startActivityForResult(
                    new Intent("com.google.android.gms.common.RESOLVE_CONNECTION"), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
