/*
 * Reads and writes int values in one app-private SharedPreferences file opened in the constructor;
 * a missing key reads as 0, and writes reach disk asynchronously through apply.
 */
package com.tm.datamanager.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private static final String PREFERENCES_NAME = "DATAMANAGER";
    private SharedPreferences preferences;

    public PreferencesManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public int getIntValue(String key) {
        return preferences.getInt(key, 0);
    }

    public void setValue(int value, String key) {
        preferences.edit().putInt(key, value).apply();
    }
}
