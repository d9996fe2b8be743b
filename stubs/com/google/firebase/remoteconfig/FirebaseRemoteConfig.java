// Stand-in for Firebase Remote Config: answers from the defaults, and from server values only when a test has given some.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * fetch copies the server values (none unless setServerValuesForTest gave some), activateFetched
 * activates them, and the getters answer from the activated values over the defaults.
 */
public final class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    private static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    private static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static FirebaseRemoteConfig instance;
    private static volatile Map<String, String> serverValues; // null: no server to reach

    private final Map<String, String> defaults = new HashMap<String, String>();
    private Map<String, String> activated = new HashMap<String, String>();
    private Map<String, String> fetched; // Fetched and not activated yet.
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
    private long lastFetchTime = -1; // SystemClock.elapsedRealtime() of the last successful fetch

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Gives the server these values (null: no server); later fetches copy them. */
    public static void setServerValuesForTest(Map<String, Object> values) {
        serverValues = (values == null) ? null : strings(values);
    }

    /** Drops the instance (defaults, fetched and activated values) and the server values. */
    public static synchronized void resetForTest() {
        instance = null;
        serverValues = null;
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        defaults.putAll(strings(values));
    }

    /**
     * Completes on the main thread: successful when the server has values, or when the last
     * successful fetch is less than cacheExpirationSeconds old (those values are kept).
     */
    public Task<Void> fetch(final long cacheExpirationSeconds) {
        final FetchTask task = new FetchTask();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.complete(fetchNow(cacheExpirationSeconds));
            }
        });
        return task;
    }

    private synchronized boolean fetchNow(long cacheExpirationSeconds) {
        long now = SystemClock.elapsedRealtime();
        if (lastFetchTime >= 0 && now - lastFetchTime < cacheExpirationSeconds * 1000) return true;
        Map<String, String> server = serverValues;
        if (server == null) {
            lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
            return false;
        }
        fetched = new HashMap<String, String>(server);
        lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
        lastFetchTime = now;
        return true;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        final int status = lastFetchStatus;
        return () -> status;
    }

    /** Activates the values of the last fetch; false when there were none waiting. */
    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        activated = fetched;
        fetched = null;
        return true;
    }

    /** Keys of the activated values and the defaults. */
    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<String>();
        for (String key : activated.keySet()) {
            if (key.startsWith(prefix)) keys.add(key);
        }
        for (String key : defaults.keySet()) {
            if (key.startsWith(prefix)) keys.add(key);
        }
        return keys;
    }

    /** "" when the key has no value. */
    public synchronized String getString(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        return (value != null) ? value : "";
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    private static Map<String, String> strings(Map<String, Object> values) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null) result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

    private static final class FetchTask extends Task<Void> {
        private final List<OnCompleteListener<Void>> listeners =
                new ArrayList<OnCompleteListener<Void>>();
        private boolean complete;
        private boolean successful;

        @Override
        public synchronized boolean isSuccessful() {
            return successful;
        }

        @Override
        public Task<Void> addOnCompleteListener(final OnCompleteListener<Void> listener) {
            synchronized (this) {
                if (!complete) {
                    listeners.add(listener);
                    return this;
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(FetchTask.this);
                }
            });
            return this;
        }

        /** Called on the main thread. */
        void complete(boolean success) {
            List<OnCompleteListener<Void>> toCall;
            synchronized (this) {
                complete = true;
                successful = success;
                toCall = new ArrayList<OnCompleteListener<Void>>(listeners);
                listeners.clear();
            }
            for (OnCompleteListener<Void> listener : toCall) listener.onComplete(this);
        }
    }
}
