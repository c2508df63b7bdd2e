/*
 * Copies the saved authentication token and permissions from the default shared preferences into
 * the application object. Each value is handled on its own, and the application's current value
 * serves as the fallback.
 */
package com.evrafen.celreport.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evrafen.celreport.ApplicationCelreport;
import com.evrafen.celreport.constants.ConstantsSharedPrefs;

/**
 * Shared preferences helpers.
 */
public class SharedPrefsUtils {

    /**
     * Gives the application the token and permissions saved by the last authentication. A value
     * never saved leaves the application's own value as it is.
     */
    public static void useTokenAndPermissionsFromSharedPrefs(ApplicationCelreport app) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The key must hold a string, because SharedPreferences.getString throws
        // ClassCastException when a value of another type is stored under it.
        app.setToken(sharedPrefs.getString(ConstantsSharedPrefs.SHARED_PREFS_LAST_TOKEN,
                app.getToken()));
        app.setPermissions(sharedPrefs.getString(
                ConstantsSharedPrefs.SHARED_PREFS_LAST_PERMISSIONS, app.getPermissions()));
    }
}
