/*
 * Wraps one SharedPreferences object: reads return the stored value or the caller's default, and
 * each put opens its own editor for a single key. Subclasses supply isEnabled.
 */
package com.torderen;

import android.content.SharedPreferences;

/**
 * Typed access to one SharedPreferences file. Every put is written through, so values persist.
 */
public abstract class PrefsBase {
    private final SharedPreferences prefs;

    public PrefsBase(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public abstract boolean isEnabled();

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * apply writes in the background, so a put returns before the value reaches disk.
     */
    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
