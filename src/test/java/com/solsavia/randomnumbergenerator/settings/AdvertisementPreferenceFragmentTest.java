/*
 * Drives the Advertisement preference page under Robolectric, with billing bound to an anonymous
 * InAppBillingService whose isBillingSupported and getBuyIntent overrides record each call and
 * otherwise return the superclass answer. setUp registers that service for the billing bind intent
 * before any test opens the page, so the bind made while the page is created already resolves to
 * it. open() builds PreferenceActivity on the advertisement index and waits with Pages.settle. The
 * tests cover the unpaid purchase path, the owned path that turns ads off and what that does to
 * the number viewer, and the menu items that start a browser intent or load the billing policy
 * from a local HTTP server or report being offline.
 */
package com.solsavia.randomnumbergenerator.settings;

import static com.solsavia.randomnumbergenerator.settings.Pages.click;
import static com.solsavia.randomnumbergenerator.settings.Pages.settle;
import static com.solsavia.randomnumbergenerator.settings.Pages.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.ObscuredSharedPreferences;
import com.solsavia.randomnumbergenerator.extras.WebDialog;
import com.solsavia.randomnumbergenerator.main.MainActivity;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.number.NumberViewerActivity;
import com.solsavia.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Advertisement page as PreferenceActivity hosts it, with billing bound to the store stand-in,
 * which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementPreferenceFragmentTest {

    /**
     * SKU the purchase prompt must request; the unpaid test compares the single recorded SKU with
     * it.
     */
    private static final String AD_FREE = "com.solsavia.randomnumbergenerator.inappbilling.adfree";

    private Application app;
    /**
     * Every SKU passed to getBuyIntent, in call order, so a test can check that one tap made
     * exactly one purchase request; JUnit builds a new test instance per method, so the list
     * starts empty in each test.
     */
    private final List<String> skusAsked = new ArrayList<>();
    /**
     * Becomes true when billing initialization reaches isBillingSupported; the unpaid test polls
     * on it so that its tap comes after setup has run.
     */
    private boolean billingSetUp;
    private PreferenceActivity activity;
    private AdvertisementPreferenceFragment page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The action and package must match the intent the billing code binds with, or the shadow
        // would not hand back this service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"),
                new InAppBillingService() {
                    @Override
                    public int isBillingSupported(int v, String pkg, String type) {
                        billingSetUp = true; // asked by onBillingInitialized
                        return super.isBillingSupported(v, pkg, type);
                    }

                    @Override
                    public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
                        // Recorded before delegating, so the count includes a request whose buy
                        // intent then fails.
                        skusAsked.add(sku);
                        return super.getBuyIntent(v, pkg, sku, type, payload);
                    }
                });
    }

    private void open() {
        Intent intent = new Intent(app, PreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_INDEX, Settings.ITEM_ADVERTISEMENT);
        // setup() takes the activity through create, start and resume; settle then lets billing
        // callbacks posted from other threads run before the page is read.
        activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        settle();
        page = Pages.page(activity);
    }

    /**
     * Reads the owned flag through ObscuredSharedPreferences over the same file and key the owner
     * test writes, so it decodes values in the form that wrapper stores them; false when the key
     * is absent.
     */
    private boolean owned() {
        return new ObscuredSharedPreferences(app,
                app.getSharedPreferences("birdperson", Context.MODE_PRIVATE)).getBoolean("morty", false);
    }

    @Test
    public void unpaidPageAsksBillingAndStaysUnpaid() {
        open();
        // At most 50 settle rounds of about half a second each, so roughly 25 seconds, ending as
        // soon as billingSetUp turns true.
        for (int i = 0; i < 50 && !billingSetUp; i++) settle();
        // While unpaid, the ads switch row is absent and only the purchase prompt is offered.
        assertNull(page.findPreference("pref_advertisement"));

        // The tap must ask for AD_FREE once; the setup-error snackbar, the prompt still present
        // and the flag still false show the purchase did not go through.
        click(page, "pref_advertisement_purchase_prompt");

        assertEquals(1, skusAsked.size());
        assertEquals(AD_FREE, skusAsked.get(0));
        assertEquals(app.getString(R.string.market_snackbar_message_error_setup), snackbar(activity));
        assertNotNull(page.findPreference("pref_advertisement_purchase_prompt"));
        assertFalse(owned());
    }

    @Test
    public void ownerTurnsAdsOffAndTheNumberViewerShowsNoBanner() {
        // The product is owned only by this test's own write of the page's flag.
        new ObscuredSharedPreferences(app, app.getSharedPreferences("birdperson", Context.MODE_PRIVATE))
                .edit().putBoolean("morty", true).commit();
        open();
        // First open: the history restore lays out the page before the owned check; the owned
        // rows must replace that layout, each row once.
        assertEquals(1, page.getPreferenceScreen().getPreferenceCount());
        // With the flag set, the switch starts checked and a single tap turns it off.
        SwitchPreference ads = (SwitchPreference) page.findPreference("pref_advertisement");
        assertTrue(ads.isChecked());

        click(page, "pref_advertisement");
        // Finishing after the tap lets the shadow capture the result intent the page set; the
        // preference is read with default true so a missing key fails the check.
        activity.finish();

        assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("pref_advertisement", true));
        assertTrue(shadowOf(activity).getResultIntent()
                .getBooleanExtra("result_update_advertisement", false));

        // The number viewer, opened from the main screen, now has no banner.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Drains every queued start intent so the next getNextStartedActivity returns the one the
        // generate button starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        android.view.View numbers = main.get().getFragmentManager()
                .findFragmentByTag(MainActivity.TAG_CONTENT).getView();
        ((TextView) numbers.findViewById(R.id.number_param_fragment_text_input_edit_text_min)).setText("1");
        ((TextView) numbers.findViewById(R.id.number_param_fragment_text_input_edit_text_max)).setText("9");
        // Min 1 and max 9 fill both range inputs so generate has a valid range and starts the
        // number viewer.
        numbers.findViewById(R.id.number_param_fragment_button_generate).performClick();
        settle();
        NumberViewerActivity viewer = Robolectric.buildActivity(NumberViewerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Zero children in the ad container means no banner view was added.
        assertEquals(0, ((ViewGroup) viewer.findViewById(R.id.number_viewer_activity_ad_container))
                .getChildCount());
        // Tears down the main activity and closes the database MainApplication opened for it.
        main.pause().stop().destroy();
        ((MainApplication) app).getDatabase().close();
    }

    @Test
    public void menuOpensAdMobAndServedBillingPolicyOrSaysOffline() throws Exception {
        open();
        // The AdMob menu item must start an activity whose data is the AdMob address.
        shadowOf(activity).clickMenuItem(R.id.settings_menu_item_admob);
        assertEquals("https://www.google.com/admob/",
                shadowOf(app).getNextStartedActivity().getData().toString());

        // Port 0 lets the server pick a free port; the proxy properties route the JVM's HTTP
        // connections to it, so the billing policy request is answered from the stubs directory.
        HttpServer server = StubServer.start(0, new File("stubs/server/www"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The finally block stops the server and clears the proxy properties even when an
        // assertion fails, so later requests are not sent to a closed port.
        try {
            shadowOf(activity).clickMenuItem(R.id.settings_menu_item_billing_policy);
            settle();
            WebDialog dialog = (WebDialog) page.getChildFragmentManager().findFragmentByTag("tag_billing");
            WebView web = (WebView) dialog.getDialog().findViewById(R.id.extra_dialog_web_web);
            // Up to 100 settle rounds until the WebView has received content through
            // loadDataWithBaseURL, meaning the fetch finished and was handed over.
            for (int i = 0; i < 100 && shadowOf(web).getLastLoadDataWithBaseURL() == null; i++) {
                settle();
            }
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("one-time purchase"));
            dialog.dismiss();
        } finally {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }

        // A null active network reads as offline, so the same menu item now shows the no-internet
        // snackbar.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.settings_menu_item_billing_policy);
        settle();
        assertEquals(app.getString(R.string.settings_snackbar_message_no_internet), snackbar(activity));
    }
}
