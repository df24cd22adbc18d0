/*
 * Hosts one settings screen, chosen by an int in the intent extras, inside a toolbar layout with a
 * coordinator for snackbars. Fragments can raise three update flags (UI, items, advertisement);
 * the flags survive recreation through the saved-instance bundle, and finish returns them to the
 * caller as a result. Activity results go to the billing processor of the hosted fragment when
 * that fragment has one.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.settings.about.developer.DeveloperFragment;

/**
 * Hosts a single preference screen, chosen by the index passed in the intent extras.
 */
public class PreferenceActivity extends AppCompatActivity {

    public static final String TAG = "PreferenceActivity";
    /**
     * Intent extra key for the screen index; callers must use this exact spelling.
     */
    public static final String EXTRA_INDEX = "prference_index";

    private SharedPreferences configPreferences;
    private SharedPreferences preferences;
    private MainApplication application;

    private Toolbar toolbar;
    private CoordinatorLayout coordinator;
    private Fragment fragment;

    /**
     * Each flag starts false, can only be set to true here, and is reported back in finish.
     */
    private boolean updateUi, updateItems, updateAdvertisement;

    final public String UPDATE_KEY_UI = "update_ui";
    final public String UPDATE_KEY_ITEMS = "update_items";
    final public String UPDATE_KEY_ADVERTISEMENT = "update_advertisement";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_preference_activity);

        application = (MainApplication) getApplication();
        configPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        coordinator = (CoordinatorLayout) findViewById(R.id.settings_preference_activity);
        toolbar = (Toolbar) findViewById(R.id.settings_preference_activity_toolbar);

        // Restoring these keeps update requests made before a rotation or process recreation.
        if (savedInstanceState != null) {
            updateAdvertisement = savedInstanceState.getBoolean(UPDATE_KEY_ADVERTISEMENT);
            updateUi = savedInstanceState.getBoolean(UPDATE_KEY_UI);
            updateItems = savedInstanceState.getBoolean(UPDATE_KEY_ITEMS);
        } else {
            updateAdvertisement = false;
            updateUi = false;
            updateItems = false;
        }

        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        // With no extras, or no index in them, the developer screen is shown.
        int itemId = Settings.ITEM_DEVELOPER;
        if (extras != null) {
            itemId = extras.getInt(EXTRA_INDEX, Settings.ITEM_DEVELOPER);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Retrieve the appropriate fragment to show
        fragment = getFragmentManager().findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = Settings.getFragmentForId(itemId);
            transaction.replace(R.id.settings_preference_activity_container,
                    fragment,
                    TAG);
        }
        transaction.commit();

        // Only the title is set, taken from Settings for the same index that chose the fragment.
        setHeaderTitleAndBackground(itemId);
    }

    /**
     * Marks that the caller should refresh its UI when this activity finishes.
     */
    public void setUpdateUi() {
        updateUi = true;
    }

    public void setUpdateItems() {
        updateItems = true;
    }

    public void setUpdateAdvertisement() {
        updateAdvertisement = true;
    }

    /**
     * A billing processor that handles the result consumes it; otherwise, or when the fragment has
     * no processor, the result goes to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (fragment instanceof DeveloperFragment &&
                ((DeveloperFragment)fragment).getBillingProcessor() != null) {
            if (!((DeveloperFragment)fragment).getBillingProcessor()
                    .handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else  if (fragment instanceof AdvertisementPreferenceFragment &&
                    ((AdvertisementPreferenceFragment)fragment).getBillingProcessor() != null) {
            if (!((AdvertisementPreferenceFragment)fragment).getBillingProcessor()
                    .handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setHeaderTitleAndBackground(int itemId) {
        String title = Settings.getTitleForId(this, itemId);
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void finish() {
        // A result is set only if some flag is true; otherwise the caller gets the default
        // canceled result with no data.
        if (updateItems || updateUi || updateAdvertisement) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putBoolean("result_update_items", updateItems);
            bundle.putBoolean("result_update_ui", updateUi);
            bundle.putBoolean("result_update_advertisement", updateAdvertisement);

            intent.putExtras(bundle);

            // Result code 1 carries the three flags under the "result_update_*" keys.
            setResult(1, intent);
        }

        super.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys that onCreate reads back.
        outState.putBoolean(UPDATE_KEY_ADVERTISEMENT, updateAdvertisement);
        outState.putBoolean(UPDATE_KEY_UI, updateUi);
        outState.putBoolean(UPDATE_KEY_ITEMS, updateItems);

        super.onSaveInstanceState(outState);
    }

    public CoordinatorLayout getCoordinator() {
        return coordinator;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button goes through finish, so the update result is still delivered.
        if (item.getItemId() == android.R.id.home) {
            // The parent, SettingsActivity, started this page, so finish returns to it with the
            // update result.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Delegates with no handling of its own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
