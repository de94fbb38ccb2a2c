/*
 * Stores the application context statically in onCreate, so code without a Context of its own can
 * reach it and the default shared preferences.
 */
package com.norlavik.pvpskins;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class MyApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Null until onCreate has run; getSharedPreferences depends on it too.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The app's general preference file, the default shared preferences.
     */
    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }
}
