/*
 * Runs the developer page inside a PreferenceActivity. Its link images open web pages in a
 * browser, its donation texts start in-app purchases, and its options menu opens the privacy
 * policy or the terms in a WebDialog. onCreate loads the preferences and registers a local
 * receiver for WebDialog load errors. onDestroy unregisters that receiver and releases the billing
 * processor. onActivityCreated builds and initializes the BillingProcessor. onBillingInitialized
 * then records whether one-time purchases work, and openDonation checks that flag before buying.
 * Every snackbar is shown on the host's coordinator, so the host must be a PreferenceActivity.
 */
package com.solsavia.randomnumbergenerator.settings.about.developer;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.WebDialog;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainUtils;
import com.solsavia.randomnumbergenerator.settings.PreferenceActivity;
import com.solsavia.randomnumbergenerator.settings.market.Market;

public class DeveloperFragment extends Fragment implements View.OnClickListener, BillingProcessor.IBillingHandler {

    public static final String TAG = DeveloperFragment.class.getSimpleName();

    private LocalBroadcastManager localBroadcastManager;
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    private Activity activity;
    private BillingProcessor billingProcessor;
    private MainApplication application;
    /**
     * False until onBillingInitialized sets it, so a donation tapped before billing is ready shows
     * the setup-error snackbar.
     */
    private boolean oneTimePurchaseSupported;

    /**
     * Passed to WebDialog as the tag of each legal dialog. errorReceiver only reacts to broadcasts
     * whose "tag" extra equals one of these two values.
     */
    private final String privacyTag = "privacy";
    private final String termsTag = "terms_of_service";

    /**
     * Reacts to WebDialog's error broadcast only when it carries one of this fragment's tags, so
     * errors from other web dialogs are ignored here. An intent without extras is dropped before
     * any tag is read.
     */
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            String tag = extras.getString("tag");
            if (privacyTag.equals(tag) || termsTag.equals(tag)) {
                String action = intent.getAction();
                if ("com.solsavia.randomnumbergenerator.extras.WebDialog.BROADCAST_ACTION_ERROR".equals(action)) {
                    Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), getString(R.string.main_utils_unable_to_connect), Snackbar.LENGTH_SHORT).show();
                }
            }
        }

    };

    public static DeveloperFragment newInstance() {
        return new DeveloperFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Cached for the billing callbacks, onActivityCreated and openDonation, which use this
        // field instead of calling getActivity().
        activity = getActivity();
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        application = ((MainApplication) activity.getApplication());
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solsavia.randomnumbergenerator.extras.WebDialog.BROADCAST_ACTION_ERROR");
        // Registered for the whole fragment lifetime. onDestroy unregisters the same receiver
        // through localBroadcastManager, which is the same shared instance.
        LocalBroadcastManager.getInstance(activity).registerReceiver(errorReceiver, intentFilter);
    }

    /**
     * Returns null until onActivityCreated has run.
     */
    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    @Override
    public void onProductPurchased(@NonNull String productId,
                                   @Nullable TransactionDetails details) {
        // Only the three donation products are handled. Each is consumed right after the thank-you
        // snackbar so the same donation can be bought again. Any other product id is ignored.
        if (productId.equals("com.solsavia.randomnumbergenerator.inappbilling.donation") ||
                productId.equals("com.solsavia.randomnumbergenerator.market.lunchdonation") ||
                productId.equals("com.solsavia.randomnumbergenerator.market.dinnerdonation")) {
            Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), R.string.market_snackbar_message_thank_you_donation, Snackbar.LENGTH_SHORT).show();
            billingProcessor.consumePurchase(productId);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.about_developer_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both items check the network first and fall back to a no-internet snackbar. Returning
        // true marks the item as handled, and other ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.about_menu_item_privacy_policy:
                if (MainUtils.isNetworkAvailable(getActivity())) {
                    // The third argument, privacyTag, is the value errorReceiver matches when this
                    // page fails to load. The terms item below passes termsTag in the same way.
                    WebDialog.newInstance("http://developer.example/android/legal/privacy_policy.html", getString(R.string.about_menu_item_privacy_policy), privacyTag).show(getChildFragmentManager(), termsTag);
                } else
                    Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), R.string.settings_snackbar_message_no_internet, Snackbar.LENGTH_SHORT).show();
                return true;
            case R.id.about_menu_item_terms_of_service:
                if (MainUtils.isNetworkAvailable(getActivity())) {
                    WebDialog.newInstance("http://developer.example/android/legal/terms_of_service.html", getString(R.string.about_menu_item_terms_of_service), termsTag).show(getChildFragmentManager(), privacyTag);
                } else
                    Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), R.string.settings_snackbar_message_no_internet, Snackbar.LENGTH_SHORT).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String licenseKey = Market.getApiKey();
        // billingProcessor stays null until this runs, which is why onDestroy checks it.
        // initialize starts the connection, and readiness is reported later through
        // onBillingInitialized.
        billingProcessor = BillingProcessor.newBillingProcessor(activity, licenseKey, this);
        billingProcessor.initialize();
    }

    @Override
    public void onBillingInitialized() {
        oneTimePurchaseSupported = billingProcessor.isOneTimePurchaseSupported();
        // When one-time purchases are unsupported, every later donation tap shows the setup error
        // from openDonation, and this snackbar tells the user once at startup.
        if (!oneTimePurchaseSupported) {
            Snackbar.make(((PreferenceActivity) activity).getCoordinator(), R.string.market_snackbar_message_no_in_app_billing, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        return inflater.inflate(R.layout.about_developer_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // Null when the fragment is destroyed before onActivityCreated ran.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        localBroadcastManager.unregisterReceiver(errorReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Every view registered here is dispatched by its id in onClick.
        view.findViewById(R.id.about_developer_fragment_image_google_play).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_image_youtube).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_image_twitter).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_image_facebook).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_image_website).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_text_beer).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_text_lunch).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_text_dinner).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_text_other).setOnClickListener(this);
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        // 1: user canceled, 7: item already owned
        if (errorCode == 1 || errorCode == 7) {
            Snackbar.make(((PreferenceActivity) activity).getCoordinator(), R.string.market_snackbar_message_purchase_already_owned, Snackbar.LENGTH_SHORT).show();
        }

        // Shown for every error code, including 1 and 7 right after the message above.
        Snackbar.make(((PreferenceActivity) activity).getCoordinator(), R.string.market_snackbar_message_error_setup, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Holds a URL for the link images and a product id for the donation texts.
        String appLink;
        // Six ids open a fixed address in a browser through MainUtils with prefs. The three
        // donation texts pass a product id to openDonation. An id not listed here does nothing.
        switch (v.getId()) {
            case R.id.about_developer_fragment_image_google_play:
                appLink = "https://play.google.com/store/search?q=examplestudio&hl=en";
                MainUtils.openUrlInBrowser(getActivity(), prefs, appLink);
                break;

            case R.id.about_developer_fragment_image_youtube:
                appLink = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
                MainUtils.openUrlInBrowser(getActivity(), prefs, appLink);
                break;

            case R.id.about_developer_fragment_image_twitter:
                appLink = "https://www.twitter.com/exampledeveloper";
                MainUtils.openUrlInBrowser(getActivity(), prefs, appLink);
                break;

            case R.id.about_developer_fragment_image_facebook:
                appLink = "https://www.facebook.com/exampledeveloper";
                MainUtils.openUrlInBrowser(getActivity(), prefs, appLink);
                break;

            case R.id.about_developer_fragment_image_website:
                appLink = "http://www.developer.example";
                MainUtils.openUrlInBrowser(getActivity(), prefs, appLink);
                break;

            case R.id.about_developer_fragment_text_other:
                appLink = "http://developer.example";
                MainUtils.openUrlInBrowser(getActivity(), prefs, appLink);
                break;

            case R.id.about_developer_fragment_text_beer:
                appLink = "com.solsavia.randomnumbergenerator.inappbilling.donation";
                openDonation(appLink);
                break;

            case R.id.about_developer_fragment_text_lunch:
                appLink = "com.solsavia.randomnumbergenerator.market.lunchdonation";
                openDonation(appLink);
                break;

            case R.id.about_developer_fragment_text_dinner:
                appLink = "com.solsavia.randomnumbergenerator.market.dinnerdonation";
                openDonation(appLink);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * appLink is a product id here. The purchase only starts if onBillingInitialized found
     * one-time purchases supported; otherwise the setup-error snackbar is shown.
     */
    public void openDonation(String appLink) {
        if (oneTimePurchaseSupported) {
            billingProcessor.purchase(activity, appLink);
        } else {
            Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), R.string.market_snackbar_message_error_setup, Snackbar.LENGTH_SHORT).show();
        }
    }
}
