/*
 * Runs the main screen: a center fragment that generates numbers, a left panel with a preferences
 * fragment, a right panel with the number lists, an ad view and an options menu. onCreate gets the
 * number database from the application object. If the layout has no menu_frame, it builds a
 * two-sided sliding menu; if it does, it disables sliding. The fragments call back into
 * refreshNumberGenerator and setNewParams, which pass changes to both the generator fragment and
 * the list fragment. A preference listener is registered when the settings item is chosen and
 * removed in onActivityResult, so it reacts to ad and debug keys only in that window.
 */
package com.solsavia.randomnumbergenerator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solsavia.aboutlib.AboutFragmentActivity;
import com.solsavia.helplib.HelpFragmentActivity;
import com.solsavia.randomnumbergenerator.data.DatabaseHandler;
import com.solsavia.randomnumbergenerator.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.randomnumbergenerator.settings.Settings;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tjeannin.apprate.AppRate;

import java.util.ArrayList;

public class MainActivity extends SlidingFragmentActivity {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Request code that lets onActivityResult recognize the return from the settings screen and
	 * unregister the preference listener there.
	 */
	private static final int SETTINGS_RESULT = 10;

	private AdView mAdView;
	private DatabaseHandler mNumberDatabase;
	private RandomNumberFragment mRandom;
	private NumListFragment mNumListFragment;
	private NumPrefFragment mNumPrefFragment;

	/**
	 * Any of the four ad keys re-runs initAds on the existing ad view, but only when the layout
	 * supplied one; the "debug" key copies the new boolean into the global logging flag read by
	 * the help and about screens.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if ((key.equals("advertisement") || key
					.equals("advertisement_birthday")
					|| key.equals("advertisement_gender") || key
						.equals("use_advertisement_birthday"))
					&& mAdView != null) {

				RandomNumberGenerator.initAds(mAdView, MainActivity.this);
			} else if (key.equals("debug")) {
				RandomNumberGenerator.DEBUG_LOGGING = sharedPreferences.getBoolean("debug", false);
			}

		}
	};

	@Override
	public void finish() {
		// Generated numbers (TYPE_GEN) are wiped on every finish, including the exit menu item,
		// while ignored numbers stay in the database between sessions.
		mNumberDatabase.deleteAllNumbers(RandomNumberGenerator.TYPE_GEN);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code counts here, so backing out of settings also stops the listener from
		// reacting to later preference writes.
		if (requestCode == SETTINGS_RESULT) {
			SharedPreferences settings = getSharedPreferences(
					"com.solsavia.randomnumbergenerator.settings",
					Context.MODE_PRIVATE);
			settings.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_fragment_activity);

		// The same database handle is fetched from the application object by NumListFragment, so
		// both work on one shared store.
		mNumberDatabase = ((RandomNumberGenerator) getApplication())
				.getNumberDatabase();

		// When the content layout already contains menu_frame, the preferences panel is part of
		// the screen, so the sliding menu gets a placeholder view and is disabled; otherwise
		// menu_frame and menu_frame_two become the left and right sliding panels.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			SlidingMenu sm = getSlidingMenu();
			sm.setShadowWidthRes(R.dimen.slidingmenu_panel_shadow_width); // set the width of the shadow
			sm.setShadowDrawable(R.drawable.shadow); // set the drawable for the
														// shadow
			sm.setMode(SlidingMenu.LEFT_RIGHT); // set whether the menu is on the
												// left or the right
			sm.setBehindScrollScale(0.25f); // set a parallax scrolling scale
											// for whenever the behind menu is
											// scrolled during sliding
			sm.setFadeDegree(0.25f); // set the fade degree for the menu, used
										// for the faded swipe
			sm.setSlidingEnabled(true);
			sm.setBehindWidthRes(R.dimen.slidingmenu_panel_size);
			// With margin touch mode a drag opens a panel only when it starts near the screen
			// edge, leaving the center fragment's own touches alone.
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			// LEFT_RIGHT mode needs this secondary panel; it holds the list fragment added below
			// under the "list" tag.
			sm.setSecondaryMenu(R.layout.menu_frame_two);
			sm.setSecondaryShadowDrawable(R.drawable.right_shadow); // set the right shadow drawable
			// The up arrow lets the home item in onOptionsItemSelected toggle the left panel.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			// add a dummy behind view
			setBehindContentView(new View(this));
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(
					SlidingMenu.TOUCHMODE_NONE);
		}

		// set the Behind View Fragment
		mNumPrefFragment = NumPrefFragment.newInstance();
		// Both side fragments are replaced on every creation, unlike the center fragment, which is
		// reused when the fragment manager has restored one under the "random" tag.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mNumPrefFragment, "pref").commit();

		mNumListFragment = NumListFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame_two, mNumListFragment, "list").commit();

		// Load the adView.
		mAdView = (AdView) findViewById(R.id.adView);
		// The lifecycle methods below check mAdView for null before pausing, resuming or ending
		// the ad.
		RandomNumberGenerator.initAds(mAdView, this);

		// set the Above View Fragment
		mRandom = (RandomNumberFragment) getSupportFragmentManager()
				.findFragmentByTag("random");

		// A restored "random" fragment is reattached instead of being replaced, so a new instance
		// is built only on a fresh start.
		if (mRandom == null) {
			mRandom = RandomNumberFragment.newInstance();

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, mRandom, "random").commit();
		} else {
			getSupportFragmentManager().beginTransaction().attach(mRandom)
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			RandomNumberGenerator.endAd(mAdView);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		// Only unknown item ids fall through to the superclass; every matched case reports the
		// item as handled.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.action_settings:
				SharedPreferences settings = getSharedPreferences(
						"com.solsavia.randomnumbergenerator.settings",
						Context.MODE_PRIVATE);
				// Registered here and removed in onActivityResult, so preference changes are
				// handled only while the settings screen is open.
				settings.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
				i = new Intent(this, Settings.class);
	
				startActivityForResult(i, SETTINGS_RESULT);
				break;
			case R.id.action_help:
				i = new Intent(this, HelpFragmentActivity.class);
				
				i.putExtra("debug", RandomNumberGenerator.DEBUG_LOGGING);
	
				i.putExtra("server_data_path",
						"http://server.example/mad/android/random_number_generator");
	
				i.putExtra("theme_color",
						getResources().getColor(R.color.app_theme_color));
				i.putExtra("app_name",
						getString(R.string.app_name));
	
				ArrayList<String> contentTitles = new ArrayList<String>();
				ArrayList<String> contentTexts = new ArrayList<String>();
				ArrayList<String> contentID = new ArrayList<String>();
	
				// The three lists are parallel: entry i of titles, texts and image names describes
				// the same help page. Tablets get one page and phones get three.
				if (getResources().getBoolean(R.bool.isTablet)) {
					contentTitles.add("help_title_1");
					
					contentTexts.add(getString(R.string.help_tab_screen_1));
					
					contentID.add("help_tab_page_1.png");
				} else {
					contentTitles.add("help_title_1");
					contentTitles.add("help_title_2");
					contentTitles.add("help_title_3");
					
					contentTexts.add(getString(R.string.help_screen_1));
					contentTexts.add(getString(R.string.help_screen_2));
					contentTexts.add(getString(R.string.help_screen_3));
					
					contentID.add("help_phone_page_1.png");
					contentID.add("help_phone_page_2.png");
					contentID.add("help_phone_page_3.png");
				}
								

				i.putExtra("content_titles",
						contentTitles);
				i.putExtra("titles_titles",
						contentTexts);
				i.putExtra("content_ids",
						contentID);
	
				startActivity(i);
				break;
			case R.id.action_about:
				i = new Intent(this, AboutFragmentActivity.class);
				i.putExtra("debug", RandomNumberGenerator.DEBUG_LOGGING);
	
				i.putExtra("server_data_path",
						"http://server.example/mad/android/random_number_generator");
	
				i.putExtra("theme_color",
						getResources().getColor(R.color.app_theme_color));
				i.putExtra("app_name",
						getString(R.string.app_name));
				// Icons travel as resource ids (ints) for the about screen to load.
				i.putExtra("download_icon",
						R.drawable.ic_download);
				i.putExtra(
						"email_icon",
						R.drawable.ic_email);
				i.putExtra("web_icon",
						R.drawable.ic_website);
				i.putExtra("menu_icon",
						R.drawable.ic_license_link);
	
				startActivity(i);
				break;
			case R.id.action_in_app_market:
				i = new Intent(this, InAppMarketFragmentActivity.class);
	
				startActivity(i);
				break;
			case R.id.action_exit:
				// Exit goes through the overridden finish, so the generated-number history is
				// cleared.
				finish();
				break;
			case R.id.action_list:
				// The list panel and the home toggle act only when the sliding menu reports touch
				// mode.
				if (getSlidingMenu().isInTouchMode()) {
					showSecondaryMenu();
				}
				break;
			case android.R.id.home:
				if (getSlidingMenu().isInTouchMode()) {
					toggle();
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/** Called when the activity is paused. */
	@Override
	protected void onPause() {
		if (mAdView != null) {
			RandomNumberGenerator.pauseAd(mAdView);
		}

		// On tablet resources an open panel is closed without animation before pausing.
		if (getSlidingMenu().isMenuShowing()
				&& getResources().getBoolean(R.bool.isTablet)) {
			getSlidingMenu().toggle(false);
		}
		super.onPause();
	}

	/** Called when the activity is resumed. */
	@Override
	protected void onResume() {
		if (mAdView != null) {
			RandomNumberGenerator.resumeAd(mAdView);
		}

		// The Play Services check runs on every resume, not just the first.
		RandomNumberGenerator.checkPlayServices(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppRate appRate = new AppRate(this);

		// The rating prompt is set up on every start, with thresholds of 5 days and 4 launches,
		// and is held back after a crash.
		appRate.setMinDaysUntilPrompt(5).setMinLaunchesUntilPrompt(4)
				.setShowIfAppHasCrashed(false);

		appRate.init();

		super.onStart();
	}

	/**
	 * The fragments call this after changing the database so that both the generator and the lists
	 * reload from it.
	 */
	public void refreshNumberGenerator() {
		mRandom.refreshNumGenerator();

		mNumListFragment.refreshNumberGenerator();
	}

	/**
	 * Both fragments receive the new parameters. The old generated numbers are deleted before the
	 * refresh, so the history restarts under the new settings.
	 */
	public void setNewParams(Params params) {
		mRandom.setParams(params);
		mNumListFragment.setParams(params);
		mNumberDatabase.deleteAllNumbers(RandomNumberGenerator.TYPE_GEN);
		refreshNumberGenerator();
	}
}
