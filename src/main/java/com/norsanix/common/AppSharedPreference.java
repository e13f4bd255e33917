package com.norsanix.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's one preferences file. Any context of the app reaches the same file,
 * so an activity, its parent group and the application context see the same values.
 */
public class AppSharedPreference {

    private static final String PREFS_NAME = "AppSharedPreference";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getData(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putData(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void removeKey(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }
}
