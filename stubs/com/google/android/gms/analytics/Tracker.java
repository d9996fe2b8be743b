// Stand-in for a Google Analytics tracker: writes each hit, with the fields set on the tracker, to the log (tag "Analytics").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Tracker {
    private final String name;
    /** Sent with every later hit. */
    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(String name) {
        this.name = name;
    }

    public synchronized void setAppName(String appName) {
        fields.put("appName", appName);
    }

    public synchronized void setAppVersion(String appVersion) {
        fields.put("appVersion", appVersion);
    }

    public synchronized void setScreenName(String screenName) {
        fields.put("screenName", screenName);
    }

    public synchronized void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("advertisingIdCollection", String.valueOf(enabled));
    }

    /** Takes a hit made by one of the HitBuilders. */
    public void send(Map<String, String> hit) {
        Map<String, String> all;
        synchronized (this) {
            all = new TreeMap<String, String>(fields);
        }
        all.putAll(hit);
        Log.i("Analytics", name + ": " + all);
    }
}
