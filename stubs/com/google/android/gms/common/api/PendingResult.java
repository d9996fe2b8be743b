// Stand-in for Google Play services' PendingResult: calls are answered in memory, so the result is ready at once.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
