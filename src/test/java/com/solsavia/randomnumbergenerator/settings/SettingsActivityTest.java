/*
 * Drives the settings screen under Robolectric and checks what it starts. Each test builds the
 * activity, either directly or through the main screen's drawer, clicks list rows or menu items,
 * and reads the started intents through the static Pages helpers. Tests seed the shared "prefs"
 * store before building an activity and read it back after a restart. setUp marks the app as
 * already opened several times, and tearDown closes the application's database and resets the
 * static default night mode. Restarts are checked by building StartActivity with the captured
 * restart intent and then following what it launches.
 */
package com.solsavia.randomnumbergenerator.settings;

import static com.solsavia.randomnumbergenerator.settings.Pages.follow;
import static com.solsavia.randomnumbergenerator.settings.Pages.next;
import static com.solsavia.randomnumbergenerator.settings.Pages.settle;
import static com.solsavia.randomnumbergenerator.settings.Pages.shown;
import static com.solsavia.randomnumbergenerator.settings.Pages.snackbar;
import static com.solsavia.randomnumbergenerator.settings.Pages.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.start.IntroActivity;
import com.solsavia.randomnumbergenerator.main.start.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The settings screen as the drawer opens it: its headers and items, the app-info entry, and the
 * export, import and restore-defaults menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsActivityTest {

    /**
     * Reassigned in setUp for each test.
     */
    private Application app;
    /**
     * The store whose values the export, import and restore tests change and read back.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Not a first open, so restarts go straight back to the main screen.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putInt("pref_app_opens", 5).commit();
    }

    /**
     * AppCompatDelegate keeps the default night mode in a static field, and the restore-defaults
     * test sets it to MODE_NIGHT_YES, so it is put back here to keep it from carrying into later
     * tests.
     */
    @After
    public void tearDown() {
        ((MainApplication) app).getDatabase().close();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Runs the settings activity through setup (create, start, resume, visible) and calls
     * Pages.settle before handing it back, so a test can click its menu and rows straight away.
     */
    private static SettingsActivity settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Enters through the drawer's settings button instead of building SettingsActivity directly;
     * follow must find the SettingsActivity start that the click produced.
     */
    @Test
    public void drawerOpensTheHeadersAndEachItemOpensItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.navigation_fragment_button_container_settings).performClick();
        SettingsActivity activity = follow(SettingsActivity.class);

        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.settings_fragment_recycler);
        // The expected list mixes the headers and the items in display order; any row added,
        // dropped or reordered changes this string.
        assertEquals("[App, Advertisement, General, Other, About, Developer, Changelog, Third party,"
                + " Help, FAQ, Email, Intro]", shown(recycler).toString());

        // pages and ids are parallel arrays: pages[i] is a row title and ids[i] is the Settings
        // index that PreferenceActivity must receive. For example, tapping "General" must start
        // PreferenceActivity with ITEM_GENERAL in EXTRA_INDEX.
        String[] pages = {"Advertisement", "General", "Other", "Developer", "Changelog", "Third party", "FAQ"};
        int[] ids = {Settings.ITEM_ADVERTISEMENT, Settings.ITEM_GENERAL, Settings.ITEM_OTHER,
                Settings.ITEM_DEVELOPER, Settings.ITEM_CHANGELOG, Settings.ITEM_THIRD_PARTY, Settings.ITEM_FAQ};
        for (int i = 0; i < pages.length; i++) {
            tap(recycler, pages[i]);
            Intent intent = next();
            assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());
            // The default of -1 makes a missing EXTRA_INDEX fail the comparison instead of
            // matching by accident.
            assertEquals(ids[i], intent.getIntExtra(PreferenceActivity.EXTRA_INDEX, -1));
        }
        tap(recycler, "Email");
        // The email row starts a wrapping intent; the real ACTION_SEND intent is carried in its
        // EXTRA_INTENT.
        Intent email = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("feedback@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(recycler, "Intro");
        assertEquals(IntroActivity.class.getName(), next().getComponent().getClassName());

        // The manager menu item opens the system app-details screen, with this package named by a
        // package: URI.
        shadowOf(activity).clickMenuItem(R.id.settings_menu_item_manager);
        Intent info = next();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        assertEquals("package:" + app.getPackageName(), info.getData().toString());
    }

    /**
     * Round trip: a value is exported, changed, and then imported from the export file. The import
     * must bring back the exported value and restart through StartActivity with restart_settings
     * 2, which ends back on settings showing the import-restored snackbar.
     */
    @Test
    public void exportedSettingsImportBackAndRestartWithTheirValues() throws Exception {
        prefs.edit().putBoolean("pref_support_development", false).commit();
        // An app that takes shared files.
        ComponentName share = new ComponentName("org.example.share", "Share");
        // Registers a fake activity that accepts ACTION_SEND of text/plain, so the export has a
        // target and next() sees the share intent with EXTRA_STREAM.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
        SettingsActivity activity = settings();

        shadowOf(activity).clickMenuItem(R.id.settings_menu_item_export);
        Uri shared = next().getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider authority rather than as a file URI.
        assertEquals("com.solsavia.randomnumbergenerator.main.fileprovider", shared.getAuthority());
        // The export is also written to this fixed path under the files dir, which the test reads
        // and later imports.
        File exported = new File(app.getFilesDir(), "export/random_number_generator_settings.xml");
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        // Passing text as the assertion message prints the whole export when the entry is missing.
        assertTrue(text, text.contains("<boolean name=\"pref_support_development\" value=\"false\" />"));

        // Setting true first makes the import observable, because only the exported file carries
        // false.
        prefs.edit().putBoolean("pref_support_development", true).commit();
        importFile(activity, Uri.fromFile(exported));

        Intent restart = next();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(2, restart.getIntExtra("restart_settings", -1));
        // Running the restart intent lets StartActivity come up with the imported values in place,
        // so the value reads false afterwards.
        Robolectric.buildActivity(StartActivity.class, restart).setup();
        assertFalse(prefs.getBoolean("pref_support_development", true));
        // StartActivity goes on to MainActivity and from there back to SettingsActivity, where the
        // snackbar must name the restored import.
        follow(MainActivity.class);
        assertEquals(app.getString(R.string.settings_snackbar_message_import_restored),
                snackbar(follow(SettingsActivity.class)));
    }

    /**
     * Clicks import, checks that it asks for a file with ACTION_GET_CONTENT, and then feeds uri
     * back as an OK result for that same request, as if the user had picked it. settle lets the
     * import finish before callers assert.
     */
    private static void importFile(Activity activity, Uri uri) {
        shadowOf(activity).clickMenuItem(R.id.settings_menu_item_import);
        Intent pick = next();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /**
     * Two files hold the same prefs-style map, one named other.xml and one settings.txt. Each must
     * be refused with the wrong-file snackbar, with no restart and pref_analytics unchanged.
     */
    @Test
    public void importRefusesFilesThatAreNotExportedSettings() throws Exception {
        SettingsActivity activity = settings();
        File other = new File(app.getFilesDir(), "other.xml");
        FileWriter writer = new FileWriter(other);
        writer.write("<map><boolean name=\"pref_analytics\" value=\"false\" /></map>");
        writer.close();
        File notXml = new File(app.getFilesDir(), "settings.txt");
        Files.copy(other.toPath(), notXml.toPath());

        for (File file : new File[]{other, notXml}) {
            importFile(activity, Uri.fromFile(file));
            assertEquals(app.getString(R.string.settings_snackbar_message_wrong_file_error), snackbar(activity));
            assertNull(next());
            // pref_analytics is never stored in this test, so a read of true through getBoolean's
            // default proves that the file's false was not applied.
            assertTrue(prefs.getBoolean("pref_analytics", true));
        }
    }

    /**
     * restart_settings 1 must open the General page at once. After recreate the activity still
     * holds that intent, yet no second page may start.
     */
    @Test
    public void themeRestartOpensTheGeneralPageOnceNotOnRecreation() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("restart_settings", 1)).setup();
        Intent general = next();
        assertEquals(Settings.ITEM_GENERAL, general.getIntExtra(PreferenceActivity.EXTRA_INDEX, -1));

        controller.recreate();
        settle();
        // next() returns null when nothing has been started since the last call.
        assertNull(next());
    }

    /**
     * Opens the restore-defaults confirmation and presses its positive button; the latest dialog
     * must be the appcompat AlertDialog that the menu just showed.
     */
    private static void restoreDefaults(SettingsActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.settings_menu_item_default);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * First round: a stored dark theme differs from the default, so restoring restarts with
     * restart_settings 0, and StartActivity reapplies the automatic night mode before going on to
     * MainActivity. Second round: the theme is already the default, so restoring only resets
     * values and shows a snackbar, with no restart.
     */
    @Test
    public void restoreDefaultsResetsAndRestartsOnlyWhenTheThemeChanges() {
        // Dark was chosen, and the start applied it.
        prefs.edit().putString("pref_theme", "1").putBoolean("pref_analytics", false).commit();
        // Sets the night mode that theme "1" leads to at start, so the screen opens as it would
        // after a real start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        SettingsActivity activity = settings();

        restoreDefaults(activity);
        assertTrue(prefs.getBoolean("pref_analytics", false));
        Intent restart = next();
        assertEquals(0, restart.getIntExtra("restart_settings", -1));
        Robolectric.buildActivity(StartActivity.class, restart).setup();
        // Automatic takes appcompat's automatic mode again.
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        // Stores a non-default value again so the second restore has something to reset.
        prefs.edit().putBoolean("pref_analytics", false).commit();
        activity = settings();
        restoreDefaults(activity);
        assertTrue(prefs.getBoolean("pref_analytics", false));
        assertEquals(app.getString(R.string.settings_snackbar_message_default_settings_restored), snackbar(activity));
        assertNull(next());
    }
}
