// Stand-in for the Facebook SDK's app events logger: writes app activations to the log.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Application application) {
        Log.i("AppEventsLogger", "App activated: " + application.getPackageName());
    }
}
