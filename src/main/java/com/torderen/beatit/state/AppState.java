/*
 * A lazily created singleton preference store that wraps the private SharedPreferences file
 * "GamePrefs" through PrefsBase. The Context overload must run first; the no-argument getInstance
 * throws until then.
 */
package com.torderen.beatit.state;

import android.content.Context;

import com.torderen.PrefsBase;

public class AppState extends PrefsBase {

  private static AppState instance = null;

  public static AppState getInstance(Context context) {
    if (instance == null) {
      instance = new AppState(context);
    }
    return instance;
  }

  public static AppState getInstance() {
    if (instance == null) {
      throw new IllegalStateException("AppState singleton wasn't initialized yet");
    }
    return instance;
  }

  private AppState(Context context) {
    super(context.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE));
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
