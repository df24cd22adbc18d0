/*
 * Builds the random-number settings screen from the settings_preference_number XML resource, with
 * its values kept in the private "prefs" store. onCreate must choose the "prefs" file on the
 * preference manager before inflating the XML, and then it registers this fragment to hear changes
 * to that file. onDestroy removes the listener again, so it lives only as long as the fragment.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;

/**
 * A preference screen for the random number generator.
 */
public class NumberPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "NumberPreferenceFragment";

    private SharedPreferences configPreferences;
    private SharedPreferences preferences;

    private MainApplication application;
    private Activity activity;
    private LocalBroadcastManager broadcastManager;

    /**
     * Factory used in place of the constructor; it takes no arguments.
     */
    public static NumberPreferenceFragment newInstance() {
        return new NumberPreferenceFragment();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        switch (key) {

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These two calls must come before addPreferencesFromResource, since preferences bind to
        // their store when they are inflated; moving them later would save values to the default
        // file.
        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName("prefs");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        activity = this.getActivity();
        configPreferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Throws ClassCastException if the running Application is not a MainApplication.
        application = (MainApplication) activity.getApplication();

        setHasOptionsMenu(false);
        broadcastManager = LocalBroadcastManager.getInstance(activity);

        // The inflated preferences show the values already saved in "prefs" as their starting
        // state.
        addPreferencesFromResource(R.xml.settings_preference_number);

        // This registers on the same "prefs" file that the screen's preferences edit, so this
        // screen's own edits reach the handler.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the store would keep calling back
        // into a destroyed fragment.
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
