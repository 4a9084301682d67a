/*
 * Wraps the app's default shared preferences: reads go through the object from getPrefObj, and
 * each setter writes one key with commit, which blocks until the value is stored, so it is
 * readable as soon as the call returns.
 */
package com.zaldanex.quran;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to the app's default shared preferences.
 */
public class PreferencesWrapper {

	private SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferences getPrefObj() {
		return prefs;
	}

	public void setStringPref(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void setIntPref(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}
}
