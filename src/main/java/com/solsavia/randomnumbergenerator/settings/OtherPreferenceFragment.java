/*
 * Runs the "other" settings screen: an info entry with the open count and version details, a
 * beta-testing link, a developer-message list and a developer-mode switch. Values live in the
 * private "prefs" store, and the open count is read from "config". Two keys work together:
 * "developer" unlocks the developer-mode switch, and it is set by seven quick taps on the info
 * entry, while "pref_developer_mode" holds the switch's own value. Changes to "prefs" come back
 * through onSharedPreferenceChanged, which copies the analytics and developer-mode values into
 * static flags on MainApplication.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainUtils;

/**
 * Other preferences: app info, beta testing and developer mode.
 */
public class OtherPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "OtherPreferenceFragment";

    /**
     * Public and set in onCreate; the click listeners and the change listener all read it, so it
     * must not be reassigned to another file.
     */
    public SharedPreferences mPrefs;
    public SharedPreferences mConfig;

    public MainApplication mApplication;
    public Activity mActivity;

    /**
     * Time in milliseconds of the last counted tap on the info entry; it starts at 0, so the first
     * tap always falls into the reset branch.
     */
    private long lastTapTime;
    /**
     * Number of taps in the current run, where each tap came less than 1000 ms after the one
     * before.
     */
    private long tapCount;

    public static OtherPreferenceFragment newInstance() {
        return new OtherPreferenceFragment();
    }

    /**
     * Runs for every key written to "prefs", including "developer", which matches no case and is
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        switch (key) {
            case "pref_analytics": {
                // Copies the value into a static flag; analytics default to on and developer mode
                // defaults to off when the key is absent.
                MainApplication.ANALYTIC_LOGGING = preferences.getBoolean(key, true);
                break;
            }
            case "pref_developer_mode": {
                MainApplication.DEVELOPER_MODE = preferences.getBoolean(key, false);
                break;
            }
            case "pref_message_from_developer": {
                ListPreference list = (ListPreference) findPreference(key);
                // getEntry gives the display label for the value now stored, so the summary shows
                // the label and not the raw value.
                list.setSummary(list.getEntry());
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName("prefs");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        mActivity = getActivity();
        mConfig = mActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
        mPrefs = mActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        mApplication = (MainApplication) mActivity.getApplication();

        setHasOptionsMenu(false);

        /*
        * From here on mPrefs points to the "prefs" file that this page saves to.
        */
        mActivity = getActivity();
        // mPrefs is set again to the same file, so the listener, the "developer" flag and the
        // switch checks all use the store that the page's preferences write.
        mPrefs = mActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        mApplication = (MainApplication) mActivity.getApplication();

        addPreferencesFromResource(R.xml.settings_preference_other);

        /*
         * Registers a listener to watch when preferences change.
         */
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        /*
         * When the fragment is destroyed, the listener must be unregistered.
         */
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each format string takes one string argument: the open count from "config" (or
        // Settings.CONFIG_DEFAULT_OPENS if it is unset), the version name and the version code,
        // joined by newlines.
        String infoSummary = String.format(getString(R.string.settings_other_pref_info_opens),
                                    String.valueOf(mConfig.getInt("pref_app_opens", Settings.CONFIG_DEFAULT_OPENS))) + "\n" +
                             String.format(getString(R.string.settings_other_pref_info_version_name),
                                    MainUtils.getCurrentVersionName(mActivity)) + "\n" +
                             String.format(getString(R.string.settings_other_pref_info_version_code),
                                    String.valueOf(MainUtils.getCurrentVersionCode(mActivity)));

        findPreference("pref_other_info").setSummary(infoSummary);

        /*
        * Restore the other setting states.
        */
        findPreference("pref_message_from_developer").setSummary(
                ((ListPreference) findPreference("pref_message_from_developer")).getEntry());
        // The switch can only be used once the "developer" flag is set, which happens through the
        // tap sequence below.
        findPreference("pref_developer_mode").setEnabled(
                mPrefs.getBoolean("developer", false));

        /*
        * Ask for confirmation before enabling developer mode.
        */
        findPreference("pref_developer_mode").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // When the click listener runs, the switch has already toggled and saved its new
                // value. Turning it on therefore reads true here: the switch is unchecked at once
                // (saving false) and only set back on if the user confirms. Turning it off reads
                // false and needs no prompt.
                if (mPrefs.getBoolean("pref_developer_mode", false)) {
                    ((SwitchPreference)preference).setChecked(false);

                    MainUtils.promptDialog(mActivity,
                                           getString(R.string.settings_dialog_message_developer_mode),
                                           getString(R.string.settings_dialog_title_developer_mode))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The cast means this fragment only works when hosted by
                            // PreferenceActivity, which provides the coordinator that the snackbar
                            // is shown on.
                            Snackbar.make(
                                    ((PreferenceActivity)mActivity).getCoordinator(),
                                    R.string.settings_snackbar_message_developer_mode_enabled,
                                    Snackbar.LENGTH_SHORT).show();

                            ((SwitchPreference)preference).setChecked(true);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel leaves the switch in the off state set above.
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();
                }
                return true;
            }
        });

        /*
         * Opens the Play Store beta testing page.
         */
        findPreference("pref_beta_testers").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The testing page address is built from this app's package name.
                String url = "https://play.google.com/apps/testing/" + mActivity.getPackageName();
                MainUtils.openUrlInBrowser(mActivity, mPrefs, url);
                return true;
            }
        });

        /*
         * Tapping the info entry seven times in quick succession enables developer mode.
         */
        findPreference("pref_other_info").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Example: taps at 0, 400, 800, 1200, 1600, 2000 and 2400 ms count as 1 to 7, and
                // the seventh turns on "developer". A gap of 1000 ms or more starts the count
                // again at 1.
                if (System.currentTimeMillis() - lastTapTime < 1000) {
                    lastTapTime = System.currentTimeMillis();
                    // Once the flag is set, every quick tap after the first shows this toast, and
                    // the count still goes on.
                    if (mPrefs.getBoolean("developer", false)) {
                        Toast.makeText(getActivity(),
                                R.string.settings_toast_message_already_developer, Toast.LENGTH_SHORT).show();
                    }
                    tapCount++;
                    // The check is for exactly 7, so taps 8 and later in the same run do not show
                    // the toast again.
                    if (tapCount == 7) {
                        Toast.makeText(getActivity(),
                                R.string.settings_toast_message_new_developer, Toast.LENGTH_SHORT).show();

                        // apply writes to disk later, but it updates the in-memory value at once,
                        // so the getBoolean just below already reads true.
                        mPrefs.edit().putBoolean("developer", true).apply();

                        findPreference("pref_developer_mode").setEnabled(
                                mPrefs.getBoolean("developer", false));

                        return true;
                    }
                } else {
                    lastTapTime = System.currentTimeMillis();
                    tapCount = 1;
                }
                return true;
            }
        });
    }
}
