/*
 * Splash screen that StartActivity starts on app opens after the first, unless it was launched for
 * a restart. It picks a dark or light window background from the night-mode setting. It then adds
 * the UI-less SplashFragment, which runs the delay and the optional interstitial and finishes this
 * activity.
 */
package com.solsavia.randomnumbergenerator.main.start;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDelegate;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.settings.Settings;

public class SplashActivity extends FragmentActivity {

    public static final String TAG = SplashActivity.class.getSimpleName();

    private SharedPreferences configPrefs;
    private SharedPreferences settingsPrefs;
    private MainApplication app;

    private SplashFragment splashFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        app = (MainApplication) getApplication();

        // The window background is the whole visible splash, so it must match the forced night
        // mode.
        if (Settings.getNightMode(settingsPrefs) == AppCompatDelegate.MODE_NIGHT_YES)
            getWindow().setBackgroundDrawableResource(R.drawable.start_splash_background_dark);
        else
            getWindow().setBackgroundDrawableResource(R.drawable.start_splash_background);

        // Get an instance of the SplashFragment
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // SplashFragment retains itself, so a recreated activity finds the running instance by tag
        // and keeps its delay instead of starting a second one.
        splashFragment = (SplashFragment) fragmentManager.findFragmentByTag(TAG);

        if (splashFragment == null) {
            splashFragment = SplashFragment.newInstance();
            transaction.add(splashFragment, TAG);
        }

        transaction.commit();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests 8 bits per channel so the splash background drawable is drawn at full color
        // depth.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

}
