/*
 * Launcher entry point with no UI of its own. It applies the stored night mode, counts the open,
 * and records a changed version code. It also stores a navigation index passed by a launcher
 * shortcut and decides the restart reason. It then starts MainActivity and, on top of it, the
 * intro on the first open or the splash on a normal open, and finishes itself.
 */
package com.solsavia.randomnumbergenerator.main.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;

import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainUtils;
import com.solsavia.randomnumbergenerator.main.navigation.Navigation;
import com.solsavia.randomnumbergenerator.settings.Settings;
import com.solsavia.randomnumbergenerator.settings.SettingsActivity;

public class StartActivity extends Activity {

    public static final String TAG = StartActivity.class.getSimpleName();

    /**
     * Carries an int restart reason, where -1 means none. It is forwarded to MainActivity as
     * "restart_reason".
     */
    public static final String EXTRA_RESTART = "restart_settings";
    /**
     * Set by launcher shortcuts to the navigation index to open.
     */
    public static final String EXTRA_NAVIGATION_INDEX = "navigation_index";

    private SharedPreferences configPrefs;
    private SharedPreferences settingsPrefs;
    private MainApplication app;

    private ShortcutManager shortcutManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
        app = (MainApplication) getApplication();

        // Set before any activity is started, so MainActivity and the intro or splash are created
        // in the chosen mode.
        AppCompatDelegate.setDefaultNightMode(Settings.getNightMode(settingsPrefs));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            shortcutManager = getSystemService(ShortcutManager.class);

        boolean shouldReportVersion = false;
        int versionCode = MainUtils.getCurrentVersionCode(this);
        int appOpens = configPrefs.getInt("pref_app_opens", 0);

        // Store the version code when it differs from the saved one
        int versionNumber = configPrefs.getInt("pref_version_number", -1);
        // On the first run the stored value is -1, so the version is always recorded.
        if (versionNumber != versionCode)
            shouldReportVersion = true;

        // Handle eventual incoming restart reason
        int currentRestartReason = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(EXTRA_NAVIGATION_INDEX)) {
                int navigationIndex = extras.getInt(EXTRA_NAVIGATION_INDEX);
                // NavigationFragment reads this key when no index is passed, so MainActivity opens
                // on the shortcut's screen.
                configPrefs.edit().putInt("pref_navigation_index", navigationIndex)
                        .apply();

                // Report shortcut usage
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                    shortcutManager.reportShortcutUsed(Navigation
                            .getShortcutForNavigationIndex(navigationIndex));
            }

            currentRestartReason = extras.getInt(EXTRA_RESTART, -1);
        }

        // Check for any incoming actions
        String action = getIntent().getAction();
        // These system actions are treated as a settings shortcut. Because the restart reason is
        // then set, the splash is skipped below.
        if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(action)
                || Intent.ACTION_APPLICATION_PREFERENCES.equals(action))
            currentRestartReason = SettingsActivity.RESTART_VALUE_SHORTCUT;

        // Incremented before the splash starts, so SplashFragment's every-third-open check sees
        // the current count.
        appOpens++;
        configPrefs.edit().putInt("pref_app_opens", appOpens).apply();

        if (shouldReportVersion)
            configPrefs.edit().putInt("pref_version_number", versionCode).apply();

        // Launch main activity
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra("restart_reason", currentRestartReason);
        startActivity(main);

        // First open?
        if (appOpens == 1) {
            Intent intro = new Intent(this, IntroActivity.class);
            startActivity(intro);
        } else {
            // Show splash activity when not opening from a settings restart
            if (currentRestartReason == -1) {
                Intent splash = new Intent(this, SplashActivity.class);
                startActivity(splash);
            }
        }

        finish();
    }

}
