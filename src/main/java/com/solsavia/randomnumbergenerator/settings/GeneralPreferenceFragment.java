/*
 * Shows general settings from the settings_preference_general layout in the "prefs" file. A change
 * to pref_banner makes the hosting PreferenceActivity refresh its UI. The banner option is
 * disabled while night mode is set to always on. Picking a theme closes the task's activities and
 * relaunches the app from StartActivity.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.SpinnerPreference;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.start.StartActivity;

public class GeneralPreferenceFragment extends PreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String TAG = GeneralPreferenceFragment.class.getSimpleName();
	
	private SharedPreferences prefs;
	private SharedPreferences configPrefs;
	private MainApplication application;
	
	private Activity activity;
	private LocalBroadcastManager broadcastManager;
	
	public static GeneralPreferenceFragment newInstance() {
		return new GeneralPreferenceFragment();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		switch (key) {
			// Being the last case, it needs no break; all other keys are ignored.
			case "pref_banner":
				((PreferenceActivity) activity).setUpdateUi();
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("prefs");
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		activity = getActivity();
		configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		application = (MainApplication) activity.getApplication();
		
		setHasOptionsMenu(false);
		broadcastManager = LocalBroadcastManager.getInstance(activity);
		// Loaded after the preference manager is pointed at "prefs", so these preferences use that
		// file.
		addPreferencesFromResource(R.xml.settings_preference_general);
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
		// Disabled only when the stored night mode is MODE_NIGHT_YES; any other mode leaves it
		// enabled. This runs in onViewCreated, after onCreate has loaded the preferences that
		// findPreference searches.
		findPreference("pref_banner").setEnabled(Settings.getNightMode(prefs) != AppCompatDelegate.MODE_NIGHT_YES);
		
		SpinnerPreference theme = (SpinnerPreference) findPreference("pref_theme");
		theme.setOnItemSelectedListener(new SpinnerPreference.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position, String value) {
				// finishAffinity closes this activity and those below it in the task with the same
				// affinity; StartActivity is then launched again from the fragment.
				activity.finishAffinity();
				Intent startIntent = new Intent(activity, StartActivity.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Marks the relaunch with SettingsActivity.RESTART_VALUE_THEME under the
				// restart_settings key.
				startIntent.putExtra("restart_settings", SettingsActivity.RESTART_VALUE_THEME);
				startActivity(startIntent);
			}
		});
	}
}
