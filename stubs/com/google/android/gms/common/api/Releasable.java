// Stand-in for Google Play services' Releasable: a result whose data is freed by release().
package com.google.android.gms.common.api;

public interface Releasable {
    void release();
}
