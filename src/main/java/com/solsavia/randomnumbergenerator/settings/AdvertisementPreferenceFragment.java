/*
 * Settings screen for removing advertisements through a one-time in-app purchase, built on the
 * billing library's BillingProcessor. The preference screen stays empty until billing reports
 * back. onActivityCreated starts initialization, then onBillingInitialized,
 * onPurchaseHistoryRestored and onProductPurchased each settle ownership and call setupLayout to
 * load either the owned or the not-purchased layout. Ownership is cached under "morty" in an
 * ObscuredSharedPreferences so later starts skip the product lookup. A preference listener and a
 * local receiver for web dialog errors are registered in onCreate and removed in onDestroy, which
 * also releases the processor.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.ObscuredSharedPreferences;
import com.solsavia.randomnumbergenerator.extras.WebDialog;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainLog;
import com.solsavia.randomnumbergenerator.main.MainUtils;
import com.solsavia.randomnumbergenerator.settings.market.Market;

import java.util.List;

public class AdvertisementPreferenceFragment extends PreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener,
		BillingProcessor.IBillingHandler {
	
	public static final String TAG = AdvertisementPreferenceFragment.class.getSimpleName();
	
	private SharedPreferences prefs;
	private SharedPreferences configPrefs;
	private MainApplication application;
	private Activity activity;
	private ObscuredSharedPreferences obscuredPrefs;
	private BillingProcessor billingProcessor;
	/**
	 * Set only by onBillingInitialized when no ownership is cached; openPurchaseOptionDialog
	 * refuses to start a purchase while it is false.
	 */
	private boolean oneTimePurchaseSupported;
	/**
	 * Tag given to the policy WebDialog and matched by the receiver to pick out that dialog's
	 * errors.
	 */
	private final String billingTag = "tag_billing";
	
	public static AdvertisementPreferenceFragment newInstance() {
		return new AdvertisementPreferenceFragment();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A change to pref_advertisement, including the one written after a purchase, is passed to
		// the hosting activity, which must be a PreferenceActivity; other keys are ignored.
		switch (key) {
			case "pref_advertisement":
				((PreferenceActivity) activity).setUpdateAdvertisement();
				break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only reached because onCreate calls setHasOptionsMenu(true).
		inflater.inflate(R.menu.settings_preference_advertisement, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
			case R.id.settings_menu_item_admob:
				MainUtils.openUrlInBrowser(activity, prefs, "https://www.google.com/admob/");
				return true;
			case R.id.settings_menu_item_billing_policy:
				// The policy page opens in a WebDialog only when a network is available; otherwise
				// a snackbar reports that there is no internet.
				if (MainUtils.isNetworkAvailable(activity)) {
					WebDialog webDialog = WebDialog
							.newInstance("http://policies.example/android/billing_policy.html",
									getString(R.string.settings_menu_item_billing_policy),
									billingTag);
					webDialog.show(getChildFragmentManager(), billingTag);
				} else {
					Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
							R.string.settings_snackbar_message_no_internet,
							Snackbar.LENGTH_SHORT)
							.show();
				}
				return true;
		}
	}
	
	/**
	 * Handles the WebDialog error action registered in onCreate; a null context, intent or extras
	 * bundle ends it early.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context == null) {
				return;
			}
			if (intent == null) {
				return;
			}
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			
			String tag;
			tag = bundle.getString("tag");
			// Errors whose tag differs from billingTag come from other web dialogs and are
			// ignored.
			if (!billingTag.equals(tag)) {
				return;
			}
			
			// The action is checked again even though the filter admits only this one.
			if ("com.solsavia.randomnumbergenerator.extras.WebDialog.BROADCAST_ACTION_ERROR"
					.equals(intent.getAction())) {
				Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
						getString(R.string.main_utils_unable_to_connect),
						Snackbar.LENGTH_SHORT)
						.show();
			}
		}
	};
	
	/**
	 * Returns null until onActivityCreated has created the processor.
	 */
	public BillingProcessor getBillingProcessor() {
		return billingProcessor;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Name and mode are set before any preferences are loaded, so the XML-backed preferences
		// use the same "prefs" file as the prefs field.
		getPreferenceManager().setSharedPreferencesName("prefs");
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		setHasOptionsMenu(true);
		activity = getActivity();
		configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		application = (MainApplication) activity.getApplication();
		// Wraps the "birdperson" file; the "morty" flag is read and written only through this
		// wrapper.
		obscuredPrefs = new ObscuredSharedPreferences(
				activity, activity.getSharedPreferences("birdperson", Context.MODE_PRIVATE));
		
		prefs.registerOnSharedPreferenceChangeListener(this);
		IntentFilter intentFilter = new IntentFilter(
				"com.solsavia.randomnumbergenerator.extras.WebDialog.BROADCAST_ACTION_ERROR");
		// Paired with the unregisterReceiver call in onDestroy.
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, intentFilter);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String licenseKey = Market.getApiKey();
		// This fragment is the billing handler, so the initialize call below leads to the
		// onBilling and purchase callbacks.
		billingProcessor = BillingProcessor.newBillingProcessor(activity, licenseKey, this);
		// Cleared so that nothing is shown until a billing callback picks a layout.
		setPreferenceScreen(null);
		billingProcessor.initialize();
	}
	
	public void setupLayout(boolean isOwned) {
		// Clearing first keeps repeated calls from adding a layout's preferences on top of the
		// previous one.
		setPreferenceScreen(null);
		addPreferencesFromResource(isOwned ?
				R.xml.settings_preference_advertisement :
				R.xml.settings_preference_advertisement_not_purchased);
		if (!isOwned) {
			// Looked up only for the not-purchased layout, which must contain this key or the next
			// line throws.
			Preference pref = findPreference("pref_advertisement_purchase_prompt");
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openPurchaseOptionDialog();
					return true;
				}
			});
		}
	}
	
	@Override
	public void onBillingInitialized() {
		// "morty" caches whether the ad-free product is already owned
		if (obscuredPrefs.getBoolean("morty", false)) {
			// A history restore may already have set a layout, so it is cleared first.
			// oneTimePurchaseSupported stays false on this path.
			setupLayout(true);
			return;
		}
		// Without one-time purchase support the not-purchased layout is shown, and buying stays
		// blocked because the flag remains false.
		oneTimePurchaseSupported = billingProcessor.isOneTimePurchaseSupported();
		if (!oneTimePurchaseSupported) {
			Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
					R.string.market_snackbar_message_no_in_app_billing, Snackbar.LENGTH_SHORT)
					.show();
			setupLayout(false);
			return;
		}
		
		boolean ownedProducts = false;
		// Scans owned products for the ad-free id; a true result is cached, but false never
		// overwrites an earlier cached value.
		List<String> ownedSkus = billingProcessor.listOwnedProducts();
		for (String product : ownedSkus) {
			if (product.equals("com.solsavia.randomnumbergenerator.inappbilling.adfree")) {
				ownedProducts = true;
				break;
			}
		}
		if (ownedProducts) {
			obscuredPrefs.edit().putBoolean("morty", ownedProducts).apply();
		}
		setupLayout(ownedProducts);
	}
	
	@Override
	public void onBillingError(int i, Throwable throwable) {
		// Codes 1 and 7 add an extra snackbar; every error, these included, then shows the general
		// setup error snackbar.
		if (i == 1 || i == 7) {
			Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
					R.string.market_snackbar_message_purchase_already_owned,
					Snackbar.LENGTH_SHORT)
					.show();
		}
		Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
				R.string.market_snackbar_message_error_setup, Snackbar.LENGTH_SHORT)
				.show();
	}
	
	@Override
	public void onProductPurchased(@NonNull String productId,
	                               @Nullable TransactionDetails details) {
		// Only the ad-free product is handled; other product ids are ignored.
		switch (productId) {
			case "com.solsavia.randomnumbergenerator.inappbilling.adfree":
				Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
						R.string.market_snackbar_message_thank_you_purchase,
						Snackbar.LENGTH_SHORT)
						.show();
				// Caches ownership, turns advertisements off, which reaches
				// onSharedPreferenceChanged, and swaps to the owned layout.
				obscuredPrefs.edit().putBoolean("morty", true).apply();
				prefs.edit().putBoolean("pref_advertisement", false).apply();
				setupLayout(true);
				break;
		}
	}
	
	@Override
	public void onPurchaseHistoryRestored() {
		// Same ownership scan and caching rule as in onBillingInitialized.
		boolean ownedProducts = false;
		List<String> ownedSkus = billingProcessor.listOwnedProducts();
		for (String product : ownedSkus) {
			if (product.equals("com.solsavia.randomnumbergenerator.inappbilling.adfree")) {
				ownedProducts = true;
				break;
			}
		}
		if (ownedProducts) {
			obscuredPrefs.edit().putBoolean("morty", ownedProducts).apply();
		}
		setupLayout(ownedProducts);
	}
	
	public void openPurchaseOptionDialog() {
		if (oneTimePurchaseSupported) {
			// Any exception from starting the purchase is logged and reported by a snackbar
			// instead of being thrown.
			try {
				billingProcessor.purchase(activity, "com.solsavia.randomnumbergenerator.inappbilling.adfree");
			} catch (Exception e) {
				MainLog.logException(activity, TAG, e);
				Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
						R.string.market_snackbar_message_error_purchasing,
						Snackbar.LENGTH_SHORT)
						.show();
			}
		} else {
			Snackbar.make(((PreferenceActivity) activity).getCoordinator(),
					R.string.market_snackbar_message_error_setup, Snackbar.LENGTH_SHORT)
					.show();
		}
	}
	
	@Override
	public void onDestroy() {
		// Null if the fragment is destroyed before onActivityCreated created it.
		if (billingProcessor != null) {
			billingProcessor.release();
		}
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
