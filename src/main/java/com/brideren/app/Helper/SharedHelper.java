/*
 * Wraps a single lookup in the default shared preferences of the given context, so callers need no
 * preferences object of their own.
 */
package com.brideren.app.Helper;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the values that the app keeps in its shared preferences.
 */
public class SharedHelper {

    /**
     * The string stored under key, or "" when there is none.
     */
    public static String getKey(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
