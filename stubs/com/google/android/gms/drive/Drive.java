// Stand-in for Google Drive's entry point: only the API and app-folder scope a GoogleApiClient asks for.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api(null);
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appfolder");

    private Drive() {
    }
}
