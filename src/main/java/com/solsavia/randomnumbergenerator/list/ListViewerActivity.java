/*
 * Shows one list parameter item full screen, with a toolbar, up navigation and a banner ad. The
 * ListParamItem arrives as a parcelable extra and is handed to a ListViewerFragment. The activity
 * hosts that fragment and exposes to it the coordinator layout and a toolbar action mode. The ad
 * view is created in onCreate, then paused, resumed and ended in step with the activity lifecycle.
 */
package com.solsavia.randomnumbergenerator.list;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.Advertisement;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.google.android.gms.ads.AdView;

public class ListViewerActivity extends AppCompatActivity
{
    /**
     * The starting intent must carry a ListParamItem under this key; without it the activity shows
     * a toast and finishes.
     */
    public static final String EXTRA_PARAMS = "params";
    public final String TAG = ListViewerActivity.class.getSimpleName();

    private MainApplication application;
    private SharedPreferences configPrefs;
    private SharedPreferences prefs;

    private AppBarLayout appBar;
    private Toolbar toolbar;
    private CoordinatorLayout coordinator;
    private ListViewerFragment fragment;

    private ActionMode actionMode;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_viewer_activity);

        // Get a reference to shared preferences
        this.configPrefs = getSharedPreferences("config", MODE_PRIVATE);
        this.prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        this.application = (MainApplication) getApplication();

        ListParamItem params = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            params = extras.getParcelable(EXTRA_PARAMS);
        }

        // Missing extras and a missing parcel both end here. finish plus return stops onCreate
        // before any view or fragment is set up, so adView stays null and the lifecycle null
        // checks skip it.
        if (params == null)
        {
            String message = "Aww jeeze man theres no extra on this intent. "+
                    "It probably came from starting to start the activity directly in a means the developer didnt intend. "+
                    "Bummer.";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        this.coordinator = (CoordinatorLayout) findViewById(R.id.list_viewer_activity_coordinator);
        this.appBar = (AppBarLayout) findViewById(R.id.list_viewer_activity_app_bar);
        this.toolbar = (Toolbar) findViewById(R.id.list_viewer_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(params.getName());

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // After recreation the framework restores the fragment under TAG, so a new one is built
        // only when none is found. This keeps the restored fragment and its state instead of
        // replacing it with a fresh instance.
        this.fragment = (ListViewerFragment) getFragmentManager().findFragmentByTag(TAG);
        if (this.fragment == null)
        {
            this.fragment = ListViewerFragment.newInstance(params);
            fragmentTransaction.replace(R.id.list_viewer_fragment_container, this.fragment, TAG);
        }
        // The commit runs even when nothing was added, leaving an empty transaction.
        fragmentTransaction.commit();

        FrameLayout adContainer = (FrameLayout) findViewById(R.id.list_viewer_activity_ad_container);
        // initBanner returns the AdView that onPause, onResume and onDestroy act on; each of them
        // checks it for null first.
        adView = Advertisement.initBanner(adContainer, this, prefs, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    @Override
    protected void onDestroy()
    {
        if (adView != null)
            Advertisement.endBanner(adView);

        super.onDestroy();
    }

    /**
     * Sets the action mode to null
     */
    public void setActionModeToNull()
    {
        // Drops the reference stored by startToolbarActionMode; the activity itself never calls
        // this.
        this.actionMode = null;
    }

    /**
     * Starts an action mode on the toolbar and returns it.
     * @return ActionMode
     */
    public ActionMode startToolbarActionMode(ActionMode.Callback callback)
    {
        // The mode is started on the toolbar view rather than on the activity, and the activity
        // keeps it until setActionModeToNull clears it.
        this.actionMode = toolbar.startActionMode(callback);
        return actionMode;
    }

    /**
     * Returns the activity's coordinator layout
     * @return CoordinatorLayout
     */
    public CoordinatorLayout getCoordinator()
    {
        return coordinator;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure. For
                // more details, see the Navigation pattern on Android Design:
                //
                // http://developer.android.com/design/patterns/navigation.html#up-vs-back
                //
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // The banner is paused before super.onPause here, and resumed before super.onResume below.
        if (adView != null)
            Advertisement.pauseBanner(adView);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (adView != null)
            Advertisement.resumeBanner(adView);

        super.onResume();
    }
}
