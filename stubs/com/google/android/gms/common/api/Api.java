// Stand-in for Google Play services' Api: a service a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api {
    private final Runnable onConnected;

    /** onConnected (may be null) runs each time a client holding this API connects. */
    public Api(Runnable onConnected) {
        this.onConnected = onConnected;
    }

    void connected() {
        if (onConnected != null) onConnected.run();
    }
}
