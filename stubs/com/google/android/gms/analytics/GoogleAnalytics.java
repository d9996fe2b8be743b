// Stand-in for Google Analytics: hands out trackers that write their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId names the tracker's configuration (an xml resource). */
    public Tracker newTracker(int configResId) {
        return new Tracker("tracker 0x" + Integer.toHexString(configResId));
    }
}
