package com.solsavia.randomnumbergenerator.settings;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;

/**
 * Hosts SettingsFragment and collects "what must be refreshed" flags, which finish() returns to
 * the caller with result code 1.
 */
public class SettingsActivity extends AppCompatActivity {
    public static final String TAG = "SettingsActivity";

    private MainApplication mainApplication;

    // Shared preferences stuff
    private SharedPreferences configPreferences;
    private SharedPreferences appPreferences;

    private CoordinatorLayout coordinatorLayout;

    // What to do when this activity is closed
    private boolean updateUi;
    private boolean updateItems;
    private boolean updateAdvertisement;

    /**
     * Used only for the saved instance state. The result extras in finish() use the separate
     * "result_update_*" keys.
     */
    public final String UPDATE_KEY_UI = "update_ui";
    public final String UPDATE_KEY_ITEMS = "update_items";
    public final String UPDATE_KEY_ADVERTISEMENT = "update_advertisement";

    /*
     * Tells why this activity was restarted, so that it can
     * show a message or move to the matching preference page.
     */
    public static final String RESTART_EXTRA = "restart_settings";
    public static final int RESTART_VALUE_DEFAULTS = 0;
    public static final int RESTART_VALUE_THEME = 1;
    public static final int RESTART_VALUE_IMPORT = 2;
    public static final int RESTART_VALUE_SHORTCUT = 3;

    private Toolbar toolbar;
    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_acitivty);

        mainApplication = (MainApplication) getApplication();

        configPreferences = getSharedPreferences(Settings.PREFERENCE_DATABASE_CONFIG_NAME,
                                                 MODE_PRIVATE);
        appPreferences = getSharedPreferences(Settings.PREFERENCE_DATABASE_PREF_NAME,
                                              MODE_PRIVATE);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.settings_activity);

        Bundle bundle = getIntent().getExtras();
        // -1 means no restart reason was given, and it reaches the default branch of the switch
        // below. A recreated activity has acted on its reason already, so it reads none.
        int restartValue = -1;
        if (bundle != null && savedInstanceState == null) {
            restartValue = bundle.getInt(RESTART_EXTRA, -1);
        }

        // Check if we are being recreated after a system event like screen rotation
        if (savedInstanceState != null) {
            updateAdvertisement = savedInstanceState.getBoolean(UPDATE_KEY_ADVERTISEMENT);
            updateUi = savedInstanceState.getBoolean(UPDATE_KEY_UI);
            updateItems = savedInstanceState.getBoolean(UPDATE_KEY_ITEMS);

        } else {
            updateAdvertisement = false;
            updateUi = false;
            updateItems = false;
        }

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.settings_activity_toolbar);

        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reuse the fragment if it already exists
        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the FragmentManager has already restored the fragment under TAG.
        // Looking it up first avoids stacking a second copy.
        settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag(TAG);
        if (settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance();

            // Add the fragment to the activity
            fragmentManager.beginTransaction()
                           .replace(R.id.settings_activity_container,
                                    settingsFragment,
                                    TAG)
                           .commit();
        }

        // Show a snackbar or open a preference page depending on the restart reason
        Snackbar snackbar;

        // This runs only on the first onCreate: the launching intent keeps its extras, but a
        // recreation leaves restartValue at -1.
        switch (restartValue) {
            case RESTART_VALUE_DEFAULTS:
                snackbar = Snackbar.make(coordinatorLayout,
                                         R.string.settings_snackbar_message_default_settings_restored,
                                         Snackbar.LENGTH_SHORT);
                break;

            case RESTART_VALUE_THEME:
                Intent intent = new Intent(this,
                                           PreferenceActivity.class);
                // The extra key is matched by exact text on the receiving side. Request code 2
                // must match the check in onActivityResult.
                intent.putExtra("prference_index",
                                Settings.ITEM_GENERAL);
                startActivityForResult(intent,
                                       2);
                // Returns because snackbar is unassigned on this path. Reaching snackbar.show()
                // would not compile.
                return;

            case RESTART_VALUE_IMPORT:
                snackbar = Snackbar.make(coordinatorLayout,
                                         getString(R.string.settings_snackbar_message_import_restored),
                                         Snackbar.LENGTH_SHORT);
                break;

            default:
                // Required for the same reason: snackbar is definitely assigned only in the cases
                // that break.
                return;
        }
        snackbar.show();
    }

    public void setUpdateUi() {
        updateUi = true;
    }

    public void setUpdateItems() {
        updateItems = true;
    }

    public void setUpdateAdvertisement() {
        updateAdvertisement = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState
        // This bundle will be passed to onCreate if the
        // process is killed and restarted
        savedInstanceState.putBoolean(UPDATE_KEY_ADVERTISEMENT, updateAdvertisement);
        savedInstanceState.putBoolean(UPDATE_KEY_UI, updateUi);
        savedInstanceState.putBoolean(UPDATE_KEY_ITEMS, updateItems);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void finish() {
        // Runs on every close, whether or not any flag was set.
        Settings.sendPrefAnalyticEvent(this, appPreferences);

        // When no flag is set, no result is set here, so the caller sees the default
        // RESULT_CANCELED.
        if (updateItems || updateUi || updateAdvertisement) {
            Intent returnIntent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putBoolean("result_update_items", updateItems);
            bundle.putBoolean("result_update_ui", updateUi);
            bundle.putBoolean("result_update_advertisement", updateAdvertisement);

            returnIntent.putExtras(bundle);

            // 1 equals Activity.RESULT_FIRST_USER. setResult must come before super.finish() for
            // the result to be delivered.
            setResult(1, returnIntent);
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigate up when the back arrow is pressed. The parent, MainActivity, started
                // this screen, so finish returns to it with the update result.
                finish();
                return true;

            case R.id.settings_menu_item_manager:
                Intent manager = new Intent();
                // Opens the system app-details screen for this package. The data URI takes the
                // form "package:<package name>".
                manager.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package",
                                        getApplicationContext().getPackageName(),
                                        null);
                manager.setData(uri);
                startActivity(manager);

                return true;

            default:
                // Pass to super class
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Results coming back from the preference page
        if ((requestCode == 2) && (resultCode == 1)) {
            Bundle bundle = returnIntent.getExtras();

            if (returnIntent.getExtras() != null) {
                // Parse results
                if (bundle.getBoolean("result_update_advertisement")) {
                    updateAdvertisement = true;
                }

                if (bundle.getBoolean("result_update_ui")) {
                    updateUi = true;
                }

                if (bundle.getBoolean("result_update_items")) {
                    updateItems = true;
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }
}
