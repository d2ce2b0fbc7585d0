package com.tm.datamanager;

import android.content.Context;

import com.tm.datamanager.preferencesmanager.PreferencesManager;

/**
 * Static holder for the library-wide PreferencesManager. init must run first, or
 * getPreferencesManagerInstance returns null.
 */
public class DataManager {
    private static PreferencesManager preferencesManagerInstance;

    /**
     * Llamada una vez al arrancar la app, antes de usar el resto de la librería
     *
     * @param context
     */
    public static void init(Context context) {
        // Keeps the application context, so an Activity passed here is not held. A second call
        // replaces the instance.
        preferencesManagerInstance = new PreferencesManager(context.getApplicationContext());
    }

    public static PreferencesManager getPreferencesManagerInstance() {
        // Null until init has run.
        return preferencesManagerInstance;
    }
}
