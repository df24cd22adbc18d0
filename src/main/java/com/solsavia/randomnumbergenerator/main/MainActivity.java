package com.solsavia.randomnumbergenerator.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.dice.DiceFragment;
import com.solsavia.randomnumbergenerator.extras.ConfirmExitDialog;
import com.solsavia.randomnumbergenerator.list.ListParamFragment;
import com.solsavia.randomnumbergenerator.main.navigation.Navigation;
import com.solsavia.randomnumbergenerator.main.navigation.NavigationFragment;
import com.solsavia.randomnumbergenerator.main.navigation.NavigationItem;
import com.solsavia.randomnumbergenerator.number.NumberParamFragment;
import com.solsavia.randomnumbergenerator.settings.SettingsActivity;
import com.solsavia.randomnumbergenerator.settings.about.developer.DeveloperMessageDialog;
import com.solsavia.randomnumbergenerator.settings.about.developer.DeveloperMessageItem;

/**
 * The main screen: a toolbar, the tool chosen in the navigation drawer, and the drawer itself.
 */
public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();
    public static final String TAG_CONTENT = "content";
    public static final int REQUEST_SETTINGS = 1;

    private SharedPreferences prefs;
    private SharedPreferences configPrefs;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ActionMode actionMode;
    private NavigationFragment navigationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        configPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.main_activity_toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.main_activity_drawer);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.main_activity_drawer_open, R.string.main_activity_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Settings (a shortcut's index 4) has no content screen: the Number tool stands in.
        int index = configPrefs.getInt("pref_navigation_index", Navigation.ITEM_NUMBER);
        Fragment content = Navigation.getFragmentForItem(index);
        if (content == null) {
            index = Navigation.ITEM_NUMBER;
            configPrefs.edit().putInt("pref_navigation_index", index).apply();
            content = Navigation.getFragmentForItem(index);
        }
        setTitle(Navigation.getNameForItem(this, index));

        FragmentManager fragmentManager = getFragmentManager();
        navigationFragment = (NavigationFragment) fragmentManager
                .findFragmentByTag(NavigationFragment.TAG);
        if (savedInstanceState == null) {
            navigationFragment = NavigationFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.main_activity_container_navigation, navigationFragment,
                            NavigationFragment.TAG)
                    .replace(R.id.main_activity_container_content, content, TAG_CONTENT)
                    .commit();

            int restartReason = getIntent().getIntExtra("restart_reason", -1);
            if (restartReason != -1) {
                Intent settings = new Intent(this, SettingsActivity.class);
                settings.putExtra("restart_settings", restartReason);
                startActivityForResult(settings, REQUEST_SETTINGS);
            }
        }
    }

    /**
     * A message from the developer, stored while "in app" messages are chosen, is shown once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String message = prefs.getString("pref_messege_from_developer_message", "");
        if (prefs.getString("pref_message_from_developer", "0").equals("1")
                && !message.isEmpty()
                && getFragmentManager().findFragmentByTag(DeveloperMessageDialog.TAG) == null) {
            DeveloperMessageItem item = new DeveloperMessageItem(
                    prefs.getString("pref_message_from_developer_title", ""),
                    prefs.getString("pref_message_from_developer_subtitle", ""),
                    message,
                    prefs.getString("pref_message_from_developer_id", ""),
                    prefs.getString("pref_message_from_developer_payload", ""),
                    prefs.getString("pref_message_from_developer_type", ""),
                    null);
            DeveloperMessageDialog.newInstance(item)
                    .show(getFragmentManager(), DeveloperMessageDialog.TAG);
        }
    }

    public ActionMode startToolbarActionMode(ActionMode.Callback callback) {
        actionMode = toolbar.startActionMode(callback);
        return actionMode;
    }

    public void setActionModeToNull() {
        actionMode = null;
    }

    public void openSettings() {
        startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void onNavigationItemClicked(NavigationItem item, int index) {
        if (actionMode != null)
            actionMode.finish();
        getFragmentManager().beginTransaction()
                .replace(R.id.main_activity_container_content,
                        Navigation.getFragmentForItem(index), TAG_CONTENT)
                .commit();
        setTitle(item.getTitle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SETTINGS || data == null)
            return;

        if (data.getBooleanExtra("result_update_ui", false))
            navigationFragment.refreshFromSettings();
        if (data.getBooleanExtra("result_update_items", false)) {
            Fragment content = getFragmentManager().findFragmentByTag(TAG_CONTENT);
            if (content instanceof NumberParamFragment)
                ((NumberParamFragment) content).refreshFromSettings();
            else if (content instanceof ListParamFragment)
                ((ListParamFragment) content).refreshFromSettings();
            else if (content instanceof DiceFragment)
                ((DiceFragment) content).refreshFromSettings();
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            closeDrawer();
        else if (prefs.getBoolean("pref_scary_terry", false))
            ConfirmExitDialog.showConfirmExit(this, prefs);
        else
            super.onBackPressed();
    }
}
