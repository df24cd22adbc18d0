/*
 * Exercises the About pages that PreferenceActivity hosts: the developer, changelog, FAQ and
 * third-party lists, donations on the developer page, and the network-backed privacy policy and
 * update check. HTTP traffic is sent to a local HttpServer through the JVM http.proxyHost and
 * http.proxyPort properties. StubServer serves a directory of stub files, while serveAfter holds
 * every response until a latch is released, so a download can span an activity recreate;
 * stopServer undoes both after each test. Results that arrive later are awaited with waitUntil,
 * which idles the main looper between checks.
 */
package com.solsavia.randomnumbergenerator.settings.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.WebDialog;
import com.solsavia.randomnumbergenerator.settings.PreferenceActivity;
import com.solsavia.randomnumbergenerator.settings.Settings;
import com.solsavia.randomnumbergenerator.settings.about.changelog.ChangelogItem;
import com.solsavia.randomnumbergenerator.settings.about.changelog.UpdateDialog;
import com.solsavia.stubserver.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AboutPagesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by serve or serveAfter and still null in tests without a server, which is why stopServer
     * checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        // The proxy properties are JVM-wide, so clearing them keeps later tests from sending
        // requests to a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Billing is bound to an InAppBillingService stub that records each product type and SKU it is
     * asked about. The test waits for the setup's "inapp" query and clears the list, so the
     * donation tap's request is the only one left. That tap must ask for the donation SKU, show
     * the setup-error snackbar and start no activity.
     */
    @Test
    public void developerPageOpensLinksServedPrivacyPolicyAndLeavesDonationsUnpaid() throws Exception {
        // The link assertions below run with pref_browser set to this value.
        prefs().edit().putString("pref_browser", "1").apply();
        final List<String> skusAsked = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"),
                new InAppBillingService() {
                    @Override
                    public int isBillingSupported(int v, String pkg, String type) {
                        skusAsked.add(type); // asked by onBillingInitialized, once billing is set up
                        return super.isBillingSupported(v, pkg, type);
                    }

                    @Override
                    public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
                        skusAsked.add(sku);
                        return super.getBuyIntent(v, pkg, sku, type, payload);
                    }
                });
        PreferenceActivity activity = open(Settings.ITEM_DEVELOPER);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return skusAsked.contains("inapp");
            }
        });
        // Cleared so the check after the donation tap sees only what that tap asked for.
        skusAsked.clear();

        // Each image starts an ACTION_VIEW intent with its fixed link as the data.
        activity.findViewById(R.id.about_developer_fragment_image_youtube).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", link.getDataString());
        activity.findViewById(R.id.about_developer_fragment_image_google_play).performClick();
        assertEquals("https://play.google.com/store/search?q=examplestudio&hl=en",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.about_developer_fragment_text_beer).performClick();
        idle();
        assertEquals("[com.solsavia.randomnumbergenerator.inappbilling.donation]", skusAsked.toString());
        assertTrue(shows(activity, activity.getString(R.string.market_snackbar_message_error_setup)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Serves the stub tree so the privacy-policy request finds a page through the proxy.
        serve(new File("stubs/server/www"));
        shadowOf(activity).clickMenuItem(R.id.about_menu_item_privacy_policy);
        idle();
        // The dialog is the first child fragment of the page fragment that PreferenceActivity
        // keeps under PreferenceActivity.TAG.
        final WebDialog dialog = (WebDialog) page(activity).getChildFragmentManager().getFragments().get(0);
        // getLastLoadDataWithBaseURL stays null until the downloaded HTML has been handed to the
        // WebView.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web(dialog)).getLastLoadDataWithBaseURL() != null;
            }
        });
        assertTrue(shadowOf(web(dialog)).getLastLoadDataWithBaseURL().data.contains("<h1>Privacy policy</h1>"));
    }

    /**
     * The changelog comes from data shipped with the app: a header row, then entries whose titles
     * run from latest to earliest. The update check against the stub server shows an UpdateDialog
     * under "update_task_tag", whose argument item carries the served version and date.
     */
    @Test
    public void changelogListsShippedEntriesAndShowsServedNewerVersion() throws Exception {
        PreferenceActivity activity = open(Settings.ITEM_CHANGELOG);
        List<String> titles = new ArrayList<>();
        for (AboutItem item : items(activity)) titles.add(item.getTitle());
        assertEquals("[Changelog, 2019-03-01, 2014-06-01, 2013-01-01]", titles.toString());
        // The first entry's subtitle begins with its version line, followed by the list of
        // changes.
        assertTrue(items(activity).get(1).getSubTitle().startsWith("Version 3.0.0\n- Lists"));

        serve(new File("stubs/server/www"));
        final Fragment page = page(activity);
        shadowOf(activity).clickMenuItem(R.id.about_menu_item_check_for_update);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.getChildFragmentManager().findFragmentByTag("update_task_tag") != null;
            }
        });
        UpdateDialog dialog = (UpdateDialog) page.getChildFragmentManager().findFragmentByTag("update_task_tag");
        ChangelogItem served = dialog.getArguments().getParcelable("main_argument_item");
        assertEquals("3.1.0", served.getVersion());
        assertEquals("2019-06-01", served.getDate());
    }

    /**
     * A served version equal to the shipped changelog's latest must give the no-updates snackbar.
     * Once the server is stopped, the same menu item must give the unable-to-connect text.
     */
    @Test
    public void updateCheckSaysNoNewUpdatesForSameVersionAndUnableToConnectWithServerStopped() throws Exception {
        // The path under the temporary root copies the host and path layout of stubs/server/www,
        // where the stub current_version.xml sits.
        File file = new File(folder.getRoot(), "server.example/mad/android/random_number_generator/data/current_version.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<Changelog version=\"3.0.0\" date=\"d\" summary=\"s\" link=\"l\"/>".getBytes("UTF-8"));
        serve(folder.getRoot());
        final PreferenceActivity activity = open(Settings.ITEM_CHANGELOG);

        shadowOf(activity).clickMenuItem(R.id.about_menu_item_check_for_update);
        waitForText(activity, activity.getString(R.string.about_snackbar_text_no_new_updates_avaliable));

        // The proxy properties still point at the stopped port, so the second check cannot
        // connect.
        server.stop(0);
        shadowOf(activity).clickMenuItem(R.id.about_menu_item_check_for_update);
        waitForText(activity, activity.getString(R.string.main_utils_unable_to_connect));
    }

    /**
     * Binds one holder twice to check that a row without an icon does not leave the icon hidden
     * for the next row that needs it.
     */
    @Test
    public void recycledChangelogRowShowsDownloadIconAgain() throws Exception {
        PreferenceActivity activity = open(Settings.ITEM_CHANGELOG);
        // Called only to wait until the recycler has its adapter.
        items(activity);
        RecyclerView recycler = activity.findViewById(R.id.about_fragment_recycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, 0);

        adapter.bindViewHolder(holder, 1); // store link: no icon
        adapter.bindViewHolder(holder, 2); // depository link: download icon
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.about_item_image_icon).getVisibility());
    }

    /**
     * setTitle(null) must not make equals throw, and the untitled item must not equal a fresh one.
     */
    @Test
    public void itemWithoutTitleComparesWithoutThrowing() {
        AboutItem untitled = new AboutItem();
        untitled.setTitle(null); // as the parser leaves an entry without its title attribute
        assertFalse(untitled.equals(new AboutItem()));
    }

    /**
     * FAQ and third-party pages are read through items. Row 3 of the library list is then clicked,
     * and its link must open as a custom tab, which the session extra marks.
     */
    @Test
    public void faqAndThirdPartyListTheirEntriesAndLibraryOpensItsLink() throws Exception {
        List<AboutItem> faq = items(open(Settings.ITEM_FAQ));
        assertEquals(7, faq.size());
        assertEquals("How do I pick a range of numbers?", faq.get(0).getTitle());

        PreferenceActivity activity = open(Settings.ITEM_THIRD_PARTY);
        List<AboutItem> libraries = items(activity);
        assertEquals(6, libraries.size());
        assertEquals("AppIntro 4.1.0", libraries.get(3).getTitle());
        assertEquals("Paolo Rotolo", libraries.get(3).getSubTitle());

        RecyclerView recycler = activity.findViewById(R.id.about_fragment_recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out yet, so the
        // looper is idled first.
        idle();
        recycler.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://github.com/apl-devs/AppIntro", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    /**
     * Only the activity is needed here; tests that recreate keep the controller instead.
     */
    private PreferenceActivity open(int index) {
        return controller(index).get();
    }

    /**
     * Builds PreferenceActivity with EXTRA_INDEX choosing which page to show, and idles once so
     * the page's posted work runs.
     */
    private static ActivityController<PreferenceActivity> controller(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_INDEX, index);
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * The page fragment that PreferenceActivity adds under its TAG; menu results and dialogs are
     * looked up as its children.
     */
    private static Fragment page(PreferenceActivity activity) {
        return activity.getFragmentManager().findFragmentByTag(PreferenceActivity.TAG);
    }

    /**
     * Waits until the recycler has an adapter, then returns the item list of that ItemAdapter as
     * it stands.
     */
    private static List<AboutItem> items(final PreferenceActivity activity) throws Exception {
        final RecyclerView recycler = activity.findViewById(R.id.about_fragment_recycler);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return recycler.getAdapter() != null;
            }
        });
        return ((AboutFragment.ItemAdapter) recycler.getAdapter()).getItems();
    }

    private static WebView web(WebDialog dialog) {
        return dialog.getDialog().findViewById(R.id.extra_dialog_web_web);
    }

    /**
     * Port 0 lets the system pick a free port; proxyToServer then routes HTTP requests to it.
     */
    private void serve(File root) throws Exception {
        server = StubServer.start(0, root);
        proxyToServer();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static void waitForText(final PreferenceActivity activity, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shows(activity, text);
            }
        });
    }

    /**
     * Searches the activity's coordinator view, where its snackbars are checked, for the exact
     * text.
     */
    private static boolean shows(PreferenceActivity activity, String text) {
        return contains(activity.getCoordinator(), text);
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals text; a partial
     * match does not count.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Checks up to 500 times, with a looper idle and a 10 ms sleep between checks, about five
     * seconds in all. It then asserts once more, so a timeout fails with the condition still
     * false.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The policy response is held until after recreate, so the request started by the first
     * activity completes only once the second exists. The new dialog must show the file byte for
     * byte.
     */
    @Test
    public void privacyPolicyStillDownloadingWhenTheScreenRotatesShowsWholeInTheNewDialog() throws Exception {
        final byte[] policy = Files.readAllBytes(new File(
                "stubs/server/www/developer.example/android/legal/privacy_policy.html").toPath());
        CountDownLatch rotated = new CountDownLatch(1);
        serveAfter(rotated, policy);
        // A stub billing service is bound so the developer page has one to connect to during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService());
        ActivityController<PreferenceActivity> controller = controller(Settings.ITEM_DEVELOPER);
        shadowOf(controller.get()).clickMenuItem(R.id.about_menu_item_privacy_policy);
        idle();

        controller.recreate();
        // Released only after recreate, so the response cannot arrive before the rotation.
        rotated.countDown();
        // Looked up on the recreated activity's page, not on the old one.
        final WebDialog dialog = (WebDialog) page(controller.get()).getChildFragmentManager().getFragments().get(0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web(dialog)).getLastLoadDataWithBaseURL() != null;
            }
        });
        // Exact equality checks that the whole page arrived, not part of it.
        assertEquals(new String(policy, "UTF-8"), shadowOf(web(dialog)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Same hold-and-rotate pattern as the privacy-policy test: the recreated page must still
     * receive the served version and show it in an UpdateDialog.
     */
    @Test
    public void updateCheckStillRunningWhenTheScreenRotatesShowsServedVersionInTheNewPage() throws Exception {
        CountDownLatch rotated = new CountDownLatch(1);
        serveAfter(rotated, Files.readAllBytes(new File(
                "stubs/server/www/server.example/mad/android/random_number_generator/data/current_version.xml").toPath()));
        ActivityController<PreferenceActivity> controller = controller(Settings.ITEM_CHANGELOG);
        shadowOf(controller.get()).clickMenuItem(R.id.about_menu_item_check_for_update);
        idle();

        controller.recreate();
        rotated.countDown();
        final Fragment page = page(controller.get());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.getChildFragmentManager().findFragmentByTag("update_task_tag") != null;
            }
        });
        UpdateDialog dialog = (UpdateDialog) page.getChildFragmentManager().findFragmentByTag("update_task_tag");
        assertEquals("3.1.0", ((ChangelogItem) dialog.getArguments().getParcelable("main_argument_item")).getVersion());
    }

    /** Serves body for any path once released, so a request can be kept running meanwhile. */
    private void serveAfter(final CountDownLatch released, final byte[] body) throws Exception {
        // Binds to loopback on a free port. The single context at "/" answers every path, so any
        // proxied request gets body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // await gives up after ten seconds even if the latch is never released, so the
                    // request still gets a reply and the handler thread returns.
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The declared length is the exact body size, so the client reads a fixed-length
                // response.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        proxyToServer();
    }

    /**
     * Only the http.* properties are set, so plain HTTP requests go to the local server and HTTPS
     * ones are not proxied.
     */
    private void proxyToServer() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
