/*
 * Resolves boolean feature flags from Firebase Remote Config, keeping the last fetched values in
 * the private SharedPreferences file "remoteConfigPrefs" so they stay available across launches.
 * Defaults and the remote config instance can be set in either order: whichever arrives second
 * applies the defaults to Firebase. fetchValues needs setRemoteConfig to have run first. isEnabled
 * reads the live server value when the remote "is_server_param" flag is true. Otherwise it checks
 * cached values, then defaults, and returns false if neither has the key.
 */
package com.torderen.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.GameContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RemoteConfigValues implements GameContext.RemoteConfigSource {
	private FirebaseRemoteConfig remoteConfig;
	private Map<String, Object> defaults;
	private Map<String, String> values;
	private SharedPreferences prefs;

	public void applyRemoteConfig(Map<String, Object> defaults, GameContext gameContext) {
		this.defaults = defaults;
		if (remoteConfig != null)
			remoteConfig.setDefaults(defaults);
		loadFromPrefs(gameContext);
	}

	public void setRemoteConfig(FirebaseRemoteConfig remoteConfig) {
		this.remoteConfig = remoteConfig;
		if (defaults != null)
			remoteConfig.setDefaults(defaults);
	}

	public FirebaseRemoteConfig getRemoteConfig() {
		return remoteConfig;
	}

	public void fetchValues(GameContext gameContext) {
		// Fetched values only become readable after activation, so this runs before any key is
		// read.
		remoteConfig.activateFetched();

		Set<String> allKeys = remoteConfig.getKeysByPrefix("");
		Map<String, String> vals = new HashMap<String, String>();
		for (String key : allKeys) {
			String val = remoteConfig.getString(key);
			vals.put(key, val);
		}
		values = vals;
		saveToPrefs(gameContext);
	}

	private void loadFromPrefs(GameContext gameContext) {
		if (prefs == null)
			prefs = gameContext.getActivity().getSharedPreferences("remoteConfigPrefs",
					Context.MODE_PRIVATE);
		Map<String, String> vals = new HashMap<String, String>();
		// Entries with null or empty keys, or null values, are dropped. Other values are kept as
		// their string form, whatever type they were stored with.
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getKey() == null || entry.getKey().length() <= 0
					|| entry.getValue() == null)
				continue;
			vals.put(entry.getKey(), entry.getValue().toString());
		}
		values = vals;
	}

	private void saveToPrefs(GameContext gameContext) {
		if (prefs == null)
			prefs = gameContext.getActivity().getSharedPreferences("remoteConfigPrefs",
					Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getKey() == null || entry.getKey().length() == 0)
				continue;
			// An empty value removes the key instead of storing an empty string, so a later load
			// falls back to the defaults.
			if (entry.getValue() == null || entry.getValue().length() == 0) {
				editor.remove(entry.getKey());
			} else {
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		editor.apply();
	}

	@Override
	public boolean isEnabled(String key) {
		if (remoteConfig != null && remoteConfig.getBoolean("is_server_param")) {
			return remoteConfig.getBoolean(key);
		}
		if (values != null && values.containsKey(key)) {
			try {
				// parseBoolean gives true only for "true" in any case; any other text gives false.
				return Boolean.parseBoolean(values.get(key));
			} catch (Exception ex) {
			}
		}
		if (defaults != null && defaults.containsKey(key)) {
			try {
				return Boolean.parseBoolean(defaults.get(key).toString());
			} catch (Exception ex) {
			}
		}
		return false;
	}
}
