/*
 * Sends events, screen views and exception reports to Google Analytics through one lazily created
 * tracker. initialize() creates a single instance that holds the application context. The static
 * send helpers need that instance and throw if it is missing, while reportException creates it
 * from the context it is given. Trackers are built on first request and cached per target.
 */
package com.torderen.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torderen.beatit.R;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTools {

  private static AnalyticsTools instance;
  private final Map<Target, Tracker> trackers = new HashMap<>();
  private final Context appContext;

  private AnalyticsTools(Context context) {
    // Only the application context is kept, so the singleton does not hold on to an activity.
    this.appContext = context.getApplicationContext();
  }

  /** Call this before getInstance() to initialize tracker from the context that is present */
  public static synchronized void initialize(Context context) {
    if (instance == null) {
      instance = new AnalyticsTools(context);
    }
  }

  public static synchronized AnalyticsTools getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Call initialize() before getInstance()");
    }
    return instance;
  }

  public enum Target {
    APP,
  }

  /**
   * Gets the tracker for a {@link Target}.
   *
   * @param trackerId The desired tracker target to configure and retrive.
   * @return Tracker for the trackerId.
   */
  public synchronized Tracker getTracker(Target trackerId) {
    // The tracker is built once per target from the app_tracker XML config with advertising ID
    // collection on, and the same object is returned afterwards. The method is synchronized so two
    // threads do not both build it.
    if (!trackers.containsKey(trackerId)) {
      switch (trackerId) {
        case APP:
          Tracker t = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
          t.enableAdvertisingIdCollection(true);
          trackers.put(trackerId, t);
          break;
        default:
          throw new IllegalArgumentException(
              "Unhandled analytics target " + trackerId);
      }
    }
    return trackers.get(trackerId);
  }

  public static void sendGeneralEvent(String action) {
    sendEvent(action, "General");
  }

  public static void sendEvent(String action, String category) {
    if (instance != null) {
      Tracker t = instance.getTracker(Target.APP);
      t.send(
              new HitBuilders.EventBuilder()
                      .setCategory(category)
                      .setAction(action)
                      .build());
    } else {
      throw new IllegalStateException("analytics trackers instance not initialized ");
    }
  }

  public static void sendScreenView(String screenName) {
    if (instance != null) {
      Tracker t = instance.getTracker(Target.APP);
      t.setScreenName(screenName);
      t.send(new HitBuilders.ScreenViewBuilder().build());
    } else {
      throw new IllegalStateException("analytics trackers instance not initialized ");
    }
  }

  /**
   * Builds a description holding the version code, a fatal marker, the exception class and
   * message, up to 8 stack frames and the thread name. For example: "v12 Fatal
   * IllegalStateException(bad) in: my.Game.run(f:40); {main}".
   */
  public static void reportException(Context context, Exception e, boolean isFatal) {
    if (instance == null) {
      initialize(context);
    }
    StringBuilder exceptionDesc = new StringBuilder();
    try {
      PackageInfo info = context.getPackageManager().
          getPackageInfo(context.getPackageName(), 0);
      // If the package info lookup fails, the version prefix is left out.
      exceptionDesc.append("v").append(info.versionCode).append(" ");
    } catch (PackageManager.NameNotFoundException ignored) {}
    exceptionDesc
        .append(isFatal ? "Fatal " : "")
        .append(e.getClass().getSimpleName());
    String message = e.getMessage();
    if (message != null)
      exceptionDesc.append("(").append(message).append(")");
    exceptionDesc.append(" in: ");
    StackTraceElement[] stackTraceElements = e.getStackTrace();
    String packageName = context.getPackageName();
    // Takes the prefix up to the first dot at or after index 4, e.g. "org.foo" for "org.foo.bar".
    // Class names are shortened by replacing the full package with "my" first and then this prefix
    // with "my_". So "org.foo.bar.Game" becomes "my.Game" and "org.foo.lib.X" becomes "my_.lib.X".
    String packMy = packageName.substring(0, packageName.indexOf('.', 4));
    // The 300-character limit is checked before each frame is appended, so the final text can run
    // past it.
    for (int i = 0; i < stackTraceElements.length && i < 8 && exceptionDesc.length() < 300; i++) {
      exceptionDesc
        .append(stackTraceElements[i].getClassName()
            .replace(packageName, "my").replace(packMy, "my_")).append(".")
        .append(stackTraceElements[i].getMethodName()).append("(f:")
        .append(stackTraceElements[i].getLineNumber()).append(")").append("; ");
    }
    exceptionDesc.append("{").append(Thread.currentThread().getName()).append("}");
    instance.getTracker(Target.APP).send(new HitBuilders.ExceptionBuilder().
        setDescription(exceptionDesc.toString())
        .setFatal(isFatal)
        .build());
  }

  /**
   * Call this with caught exception to report it.
   *
   * @param isFatal should you consider this critical?
   */
  public static void reportCaughtException(Context context, Exception e, boolean isFatal) {
    reportException(context, e, isFatal);
  }
}
