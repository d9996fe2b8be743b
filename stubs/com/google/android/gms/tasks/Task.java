// Stand-in for Google Play services' Task: an operation that completes later and tells its listeners.
package com.google.android.gms.tasks;

public abstract class Task<T> {
    public abstract boolean isSuccessful();

    /** The listener is called on the main thread once the task is complete. */
    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);
}
