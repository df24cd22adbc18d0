package com.solsavia.randomnumbergenerator.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.solsavia.randomnumbergenerator.database.Database;

/**
 * Holds the one database shared by the screens and services, and the analytics and developer
 * flags read from "prefs" at start (OtherPreferenceFragment keeps them current).
 */
public class MainApplication extends Application {

    public static boolean ANALYTIC_LOGGING = true;
    public static boolean DEVELOPER_MODE = false;

    private Database database;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        ANALYTIC_LOGGING = prefs.getBoolean("pref_analytics", true);
        DEVELOPER_MODE = prefs.getBoolean("pref_developer_mode", false);
        database = new Database(this);
    }

    public Database getDatabase() {
        return database;
    }
}
