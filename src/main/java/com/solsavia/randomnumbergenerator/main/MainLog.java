package com.solsavia.randomnumbergenerator.main;

import android.content.Context;
import android.util.Log;

/**
 * Logging of exceptions and user properties. No analytics service is bundled, so both go to the
 * system log, and only while analytics is allowed ("pref_analytics").
 */
public class MainLog {

    public static void logException(Context context, String tag, Exception e) {
        if (MainApplication.ANALYTIC_LOGGING)
            Log.e(tag, e.toString(), e);
    }

    public static void setUserProperty(Context context, String name, String value) {
        if (MainApplication.ANALYTIC_LOGGING)
            Log.i("MainLog", name + "=" + value);
    }
}
