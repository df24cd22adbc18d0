/*
 * Opens the General and Other settings pages in PreferenceActivity and follows their effects into
 * the rest of the app: a theme choice restarting through StartActivity, MainActivity and
 * SettingsActivity back into a General page with the matching night mode, the banner switch
 * carrying results back to the main screen's drawer, and Other page rows changing static flags,
 * summaries, intents and dialogs. setUp stores five app opens, which the info summary reports.
 * tearDown closes the application database and resets the default night mode, a static setting
 * that would otherwise carry over into later tests.
 */
package com.solsavia.randomnumbergenerator.settings;

import static com.solsavia.randomnumbergenerator.settings.Pages.click;
import static com.solsavia.randomnumbergenerator.settings.Pages.follow;
import static com.solsavia.randomnumbergenerator.settings.Pages.next;
import static com.solsavia.randomnumbergenerator.settings.Pages.settle;
import static com.solsavia.randomnumbergenerator.settings.Pages.snackbar;
import static com.solsavia.randomnumbergenerator.settings.Pages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.SpinnerPreference;
import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.start.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The General and Other pages as PreferenceActivity hosts them, and what their settings change in
 * the rest of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PreferencePagesTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The file the pages write their settings to; tests read their keys back from it.
        prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Five opens, shown as "Opens: 5" in the Other page's info summary.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putInt("pref_app_opens", 5).commit();
    }

    @After
    public void tearDown() {
        ((MainApplication) app).getDatabase().close();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * EXTRA_INDEX selects which page the activity hosts; settle lets the page finish its posted
     * work.
     */
    private PreferenceActivity open(int item) {
        Intent intent = new Intent(app, PreferenceActivity.class).putExtra(PreferenceActivity.EXTRA_INDEX, item);
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Picks an entry of a list preference in its dialog. */
    private static void choose(OtherPreferenceFragment page, String key, int entry) {
        // Clicking a list preference opens its dialog, which is then the latest dialog; entry
        // serves as both position and id.
        click(page, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        settle();
    }

    @Test
    public void choosingDarkRestartsIntoADarkGeneralPage() {
        PreferenceActivity activity = open(Settings.ITEM_GENERAL);
        Spinner theme = (Spinner) Pages.page(activity).getView().findViewById(R.id.extra_preference_spinner);
        // After settling, the dark choice is stored as "1" and a restart intent carrying
        // restart_settings 1 is queued.
        theme.setSelection(Settings.GENERAL_ENTRIES_THEME_DARK);
        settle();

        assertEquals("1", prefs.getString("pref_theme", null));
        Intent restart = next();
        assertEquals(1, restart.getIntExtra("restart_settings", -1));
        // Replays the restart chain: each follow starts the intent queued by the step before and
        // checks its class.
        Robolectric.buildActivity(StartActivity.class, restart).setup();
        follow(MainActivity.class);
        follow(SettingsActivity.class);
        activity = follow(PreferenceActivity.class);
        assertTrue(Pages.page(activity) instanceof GeneralPreferenceFragment);
        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits; YES shows the dark
        // theme took effect after the restart.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(Settings.GENERAL_ENTRIES_THEME_DARK, ((Spinner) Pages.page(activity).getView()
                .findViewById(R.id.extra_preference_spinner)).getSelectedItemPosition());
    }

    @Test
    public void choosingAutomaticAfterDarkRestartsIntoTheAutomaticTheme() {
        // The system's own night mode off, as a device ships it (Robolectric leaves it automatic,
        // which appcompat then leaves to the system).
        app.getSystemService(UiModeManager.class).setNightMode(UiModeManager.MODE_NIGHT_NO);
        prefs.edit().putString("pref_theme", "1").commit();
        // Starts from dark both stored and applied, so choosing automatic must switch away from a
        // forced night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        PreferenceActivity activity = open(Settings.ITEM_GENERAL);
        ((Spinner) Pages.page(activity).getView().findViewById(R.id.extra_preference_spinner))
                .setSelection(Settings.GENERAL_ENTRIES_THEME_AUTOMATIC);
        settle();

        // next() is the restart intent queued by the automatic choice.
        Robolectric.buildActivity(StartActivity.class, next()).setup();
        follow(MainActivity.class);
        follow(SettingsActivity.class);
        activity = follow(PreferenceActivity.class);
        // appcompat's automatic rule without a location: night from 22:00 to 6:00.
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // For example, a run at hour 23 expects night and one at hour 12 expects day.
        assertEquals(hour < 6 || hour >= 22 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void bannerSwitchHidesTheDrawerBannerBackOnTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.navigation_fragment_recycler);
        // Position 0 of the drawer has view type 1 before the change and must have type 2
        // afterwards.
        assertEquals(1, drawer.getAdapter().getItemViewType(0));
        main.findViewById(R.id.navigation_fragment_button_container_settings).performClick();
        Intent toSettings = next();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        settle();
        // Opens the General page by tapping the row labelled "General" in the settings list.
        tap(settings.findViewById(R.id.settings_fragment_recycler), "General");
        Intent toGeneral = next();
        PreferenceActivity general = Robolectric.buildActivity(PreferenceActivity.class, toGeneral).setup().get();
        settle();

        click(Pages.page(general), "pref_banner");
        general.finish();
        // Results are handed back by hand: the general page's result code and intent go to
        // settings, then the settings result goes to main.
        shadowOf(settings).receiveResult(toGeneral, shadowOf(general).getResultCode(), shadowOf(general).getResultIntent());
        settings.finish();
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle();

        assertFalse(prefs.getBoolean("pref_banner", true));
        assertEquals(2, drawer.getAdapter().getItemViewType(0));
    }

    @Test
    public void otherPageSettingsReachTheApp() {
        PreferenceActivity activity = open(Settings.ITEM_OTHER);
        OtherPreferenceFragment page = Pages.page(activity);
        // Built from the opens count stored in setUp and the app's version name and code.
        assertEquals("Opens: 5\nVersion name: 3.0.0\nVersion code: 30",
                page.findPreference("pref_other_info").getSummary().toString());

        // ANALYTIC_LOGGING is static, so the switch click is seen directly in the flag.
        assertTrue(MainApplication.ANALYTIC_LOGGING);
        click(page, "pref_analytics");
        assertFalse(MainApplication.ANALYTIC_LOGGING);

        choose(page, "pref_message_from_developer", Settings.OTHER_DEVELOPER_ENTRIES_MESSAGE_IN_APP);
        assertEquals("In app", page.findPreference("pref_message_from_developer").getSummary());

        // With the external browser chosen, the beta testers row opens a plain intent without the
        // custom tabs session extra.
        choose(page, "pref_browser", Settings.OTHER_ENTRIES_BROWSER_EXTERNAL);
        click(page, "pref_beta_testers");
        Intent beta = next();
        assertEquals("https://play.google.com/apps/testing/com.solsavia.randomnumbergenerator",
                beta.getData().toString());
        assertFalse(beta.hasExtra("android.support.customtabs.extra.SESSION"));

        click(page, "pref_scary_terry");
        // After that row is clicked, back on the main screen does not finish it and shows a dialog
        // instead.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.onBackPressed();
        settle();
        assertFalse(main.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sevenQuickTapsUnlockDeveloperModeWhichAsksBeforeTurningOn() {
        PreferenceActivity activity = open(Settings.ITEM_OTHER);
        OtherPreferenceFragment page = Pages.page(activity);
        SwitchPreference developer = (SwitchPreference) page.findPreference("pref_developer_mode");
        assertFalse(developer.isEnabled());

        // Seven clicks on the info row, each followed by a settle, must unlock developer mode: a
        // toast, the stored "developer" flag and an enabled switch.
        for (int i = 0; i < 7; i++) {
            click(page, "pref_other_info");
        }
        assertEquals(app.getString(R.string.settings_toast_message_new_developer), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("developer", false));
        assertTrue(developer.isEnabled());

        click(page, "pref_developer_mode");
        // Tapping the switch does not check it yet; the confirm dialog's positive button turns it
        // on, sets DEVELOPER_MODE and shows the enabled snackbar.
        assertFalse(developer.isChecked());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(developer.isChecked());
        assertTrue(MainApplication.DEVELOPER_MODE);
        assertEquals(app.getString(R.string.settings_snackbar_message_developer_mode_enabled), snackbar(activity));
    }

    @Test
    public void themeChosenAfterTheCurrentThemeWasSetAgainIsSaved() {
        PreferenceActivity activity = open(Settings.ITEM_GENERAL);
        SpinnerPreference preference = (SpinnerPreference) Pages.page(activity).findPreference("pref_theme");
        // Sets the current value again through mSelection before the dark choice, which must still
        // be saved afterwards.
        preference.setSelection(preference.getEntryValues()[preference.mSelection]);
        ((Spinner) Pages.page(activity).getView().findViewById(R.id.extra_preference_spinner))
                .setSelection(Settings.GENERAL_ENTRIES_THEME_DARK, false);
        settle();

        assertEquals("1", prefs.getString("pref_theme", null));
    }
}
