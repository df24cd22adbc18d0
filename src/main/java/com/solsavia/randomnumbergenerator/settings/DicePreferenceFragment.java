/*
 * Shows the dice settings from the settings_preference_dice layout, stored in the shared "prefs"
 * file. It listens for changes to that file from onCreate until onDestroy. The listener handles no
 * key, so every change is ignored here.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;

public class DicePreferenceFragment extends PreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String TAG = DicePreferenceFragment.class.getSimpleName();
	
	private SharedPreferences prefs;
	private SharedPreferences configPrefs;
	private MainApplication application;
	
	private Activity activity;
	private LocalBroadcastManager broadcastManager;
	
	public static DicePreferenceFragment newInstance() {
		return new DicePreferenceFragment();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// No case is present, so any key falls through without effect.
		switch (key) {
		
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager must point at "prefs" before addPreferencesFromResource runs, so the loaded
		// preferences read and write that file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("prefs");
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		activity = getActivity();
		configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		application = (MainApplication) activity.getApplication();
		
		// This screen adds no options menu items.
		setHasOptionsMenu(false);
		broadcastManager = LocalBroadcastManager.getInstance(activity);
		addPreferencesFromResource(R.xml.settings_preference_dice);
		// Paired with the unregister call in onDestroy, which keeps the listener from outliving
		// the fragment.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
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
