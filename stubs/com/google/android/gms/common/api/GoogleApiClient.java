// Stand-in for Google Play services' GoogleApiClient: connects in memory on the main thread, unless a test makes connecting fail.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() answers later on the main looper: onConnected, or onConnectionFailed with the
 * failure set by setConnectFailureForTest.
 */
public final class GoogleApiClient {
    private static volatile int failureCode = 0;
    private static volatile boolean failureHasResolution;

    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected;
    private volatile boolean connecting;
    private int attempt; // A disconnect or a newer connect makes an older pending answer void.

    private GoogleApiClient(Builder builder) {
        apis = new ArrayList<Api>(builder.apis);
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    /**
     * Makes every later connect fail with errorCode (0 lets them connect again); hasResolution
     * tells whether a sign-in screen can resolve the failure.
     */
    public static void setConnectFailureForTest(int errorCode, boolean hasResolution) {
        failureHasResolution = hasResolution;
        failureCode = errorCode;
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        final int thisAttempt = ++attempt;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting || thisAttempt != attempt) return;
                connecting = false;
                int code = failureCode;
                if (code != 0) {
                    ConnectionResult result = new ConnectionResult(code, failureHasResolution);
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                connected = true;
                for (Api api : apis) api.connected();
                for (ConnectionCallbacks c : callbacks) c.onConnected(null);
            }
        });
    }

    public void disconnect() {
        ++attempt;
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners =
                new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** Permissions are not asked in memory: every scope is granted. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
