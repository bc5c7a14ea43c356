/*
 * Reads and writes single int and String values in the app's default SharedPreferences. Writes go
 * through apply(), so the disk write is queued, but reads in the same process see the new value at
 * once.
 */
package com.quarero.carnet.autolayout.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesUtils {

    /**
     * A missing key gives -1.
     */
    public static int getInt(Context context, String key) {
        // A missing key returns -1, so a stored -1 cannot be told apart from an absent key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, -1);
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
