/*
 * Displays one NumberParamItem passed in the intent under EXTRA_PARAMS. It hosts a
 * NumberViewerFragment built from that item under a toolbar titled with the item's name, and shows
 * an ad banner. Without the extra it shows a toast and finishes at once. It keeps the action mode
 * started on its toolbar so other code can start one through startToolbarActionMode and clear it
 * with setActionModeToNull. The banner is paused, resumed and ended along with the activity's
 * lifecycle.
 */
package com.solsavia.randomnumbergenerator.number;

import android.app.FragmentTransaction;
import android.content.Context;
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

/**
 * Number viewer activity class.
 */
public class NumberViewerActivity extends AppCompatActivity {
    /**
     * Also serves as the fragment's tag in the fragment manager.
     */
    public final String TAG = NumberViewerActivity.class.getSimpleName();
    public static final String EXTRA_PARAMS = "table";

    private MainApplication app;
    private SharedPreferences preferences;
    private SharedPreferences configPreferences;

    private ActionMode actionMode;
    private CoordinatorLayout coordinator;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private NumberViewerFragment fragment;

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_viewer_activity);
        configPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        app = (MainApplication) getApplication();

        NumberParamItem params = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // Rebuilt through NumberParamItem.CREATOR.
            params = extras.getParcelable(EXTRA_PARAMS);
        }
        if (params==null) {
            Toast.makeText(this,
                    "Aww jeeze man theres no extra on this intent. It " +
                    "probably came from starting to start the activity " +
                    "directly in a means the developer didnt intend. Bummer.",
                    Toast.LENGTH_LONG).show();
            finish();
            // Returning right after finish keeps the rest of onCreate from running without data.
            return;
        }

        coordinator = (CoordinatorLayout) findViewById(R.id.number_viewer_activity_coordinator);
        appBar = (AppBarLayout) findViewById(R.id.number_viewer_activity_app_bar);
        toolbar = (Toolbar) findViewById(R.id.number_viewer_activity_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(params.getName());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // After recreation, such as a rotation, the fragment manager already holds the fragment
        // under this tag. It is reused, and a new one is built only on first creation.
        fragment = (NumberViewerFragment) getFragmentManager().findFragmentByTag(TAG);
        if (fragment == null){
            fragment = NumberViewerFragment.newInstance(params);
            transaction.replace(R.id.number_viewer_fragment_container, fragment, TAG);
        }
        transaction.commit();

        // initBanner's result is checked for null before each later banner call.
        adView = Advertisement.initBanner((FrameLayout)findViewById(R.id.number_viewer_activity_ad_container),
                this,
                preferences,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    @Override
    protected void onDestroy() {
        // Ends the banner before the activity is torn down.
        if (adView!=null) Advertisement.endBanner(adView);
        super.onDestroy();
    }

    public void setActionModeToNull(){ actionMode = null; }

    public ActionMode startToolbarActionMode(ActionMode.Callback callback){
        // Kept so it can be referenced later; setActionModeToNull clears it once the mode ends.
        actionMode = toolbar.startActionMode(callback);
        return actionMode;
    }
    public CoordinatorLayout getCoordinator() { return coordinator; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        if (adView!=null) Advertisement.pauseBanner(adView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView!=null) Advertisement.resumeBanner(adView);
        super.onResume();
    }
}
