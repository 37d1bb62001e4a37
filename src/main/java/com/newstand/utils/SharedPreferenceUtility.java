/*
 * Wraps the app's private preferences file named by PREFERENCES_NAME. Every getInstance call
 * builds a new wrapper over that same file. Writes use apply, so a value set here can be read back
 * at once but reaches disk later.
 */
package com.newstand.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, such as show_offer_popup and latest_issue_thumb.
 */
public class SharedPreferenceUtility
{
    public static final String PREFERENCES_NAME = "newstand_preferences";

    private final SharedPreferences preferences;

    private SharedPreferenceUtility(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferenceUtility getInstance(Context context) {
        // The application context is used so the wrapper keeps no reference to an activity.
        return new SharedPreferenceUtility(context.getApplicationContext());
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
