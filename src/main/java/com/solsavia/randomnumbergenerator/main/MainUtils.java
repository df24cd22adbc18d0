/*
 * Gathers static helpers that the app's screens call directly. They read the installed version
 * from the package manager, check for a connected network and build dialogs. They also hand
 * e-mail, links and shared text to other apps through intents. Both version getters share
 * getPackageInfo and fall back to fixed values when the package lookup fails. getVersionOnServer
 * downloads the version file over HTTP and passes the stream to AboutParser, so it blocks the
 * calling thread until the request ends. No state is kept between calls beyond the constants.
 */
package com.solsavia.randomnumbergenerator.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.start.StartActivity;
import com.solsavia.randomnumbergenerator.settings.about.AboutItem;
import com.solsavia.randomnumbergenerator.settings.about.AboutParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers shared by the screens: versions, network, dialogs, e-mail, browser, sharing and
 * the update check.
 */
public class MainUtils {

    /**
     * Log tag passed to MainLog with each caught exception.
     */
    public static final String TAG = MainUtils.class.getSimpleName();

    /**
     * The current-version file on the app's server: one Changelog entry with a version attribute.
     */
    public static final String URL_VERSION_ON_SERVER =
            "http://server.example/mad/android/random_number_generator/data/current_version.xml";

    /**
     * Looks up this app's own package. A failed lookup is logged and yields null, which both
     * version getters below turn into a fixed fallback.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MainLog.logException(context, TAG, e);
            return null;
        }
    }

    public static int getCurrentVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // -1 stands for an unknown version code when the package lookup failed.
        return info == null ? -1 : info.versionCode;
    }

    public static String getCurrentVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A failed lookup gives the fixed name "0.0.0" instead of null, so string building in
        // callers keeps working.
        return info == null ? "0.0.0" : info.versionName;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, so the null check must
        // come before isConnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static AlertDialog.Builder promptDialog(Context context, String message, String title) {
        // The builder is returned unshown and with no buttons, so the caller adds those and calls
        // show.
        return new AlertDialog.Builder(context).setMessage(message).setTitle(title);
    }

    /**
     * Opens the app from its start, so StartActivity can read "restart_settings".
     */
    public static Intent getOpenSelfIntent(Context context) {
        return new Intent(context, StartActivity.class);
    }

    public static void openEmailClient(Activity activity, String address, String body,
                                       String subject, CoordinatorLayout coordinatorLayout,
                                       SharedPreferences prefs) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // When no app can take the intent, startActivity throws ActivityNotFoundException, and
            // a short snackbar on the given layout reports it instead.
            activity.startActivity(Intent.createChooser(emailIntent, subject));
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(coordinatorLayout, R.string.main_utils_no_email_client,
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    public static String getDeviceInfoForSupportEmail(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        // Seven blank lines come before the separator, so the device details sit below the space
        // where the user writes.
        stringBuilder.append("\n\n\n\n\n\n\n").append("======================").append("\n");
        stringBuilder.append("Version: " + getCurrentVersionName(context) + "\n");
        stringBuilder.append("OS Version: " + System.getProperty("os.version") + "\n");
        stringBuilder.append("Device: " + Build.DEVICE + "\n");
        stringBuilder.append("Model: " + Build.MODEL + "\n");
        stringBuilder.append("Brand: " + Build.BRAND + "\n");
        stringBuilder.append("Display: " + Build.DISPLAY + "\n");
        stringBuilder.append("Hardware: " + Build.HARDWARE + "\n");
        stringBuilder.append("Manufacturer: " + Build.MANUFACTURER + "\n");
        stringBuilder.append("ID: " + Build.ID + "\n");
        stringBuilder.append("User: " + Build.USER + "\n");
        stringBuilder.append("Host: " + Build.HOST + "\n");
        stringBuilder.append("Product: " + Build.PRODUCT + "\n");
        stringBuilder.append("Version Release: " + Build.VERSION.SDK_INT);
        return stringBuilder.toString();
    }

    /**
     * Opens the link in an in-app tab ("pref_browser" "0") or the external browser ("1"). A link
     * that nothing can open throws, so callers can fall back on another link.
     */
    public static void openUrlInBrowser(Activity activity, SharedPreferences prefs, String url) {
        // Any stored value other than "0" takes the external-browser branch, and a missing
        // preference counts as "0". For example, "2" opens an ACTION_VIEW intent, while an unset
        // preference opens a custom tab.
        if (prefs.getString("pref_browser", "0").equals("0"))
            new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
        else
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shares the items' texts, one per paragraph, through a chooser, with the store link unless
     * "pref_support_development" is off.
     */
    public static void shareItems(Context context, SharedPreferences preferences, List<?> items) {
        String extra = "";
        // Joins the items' toString texts with a blank line between them and none after the last.
        // For example, items a, b, c give "a\n\nb\n\nc". An empty list leaves the text empty.
        for (int a = 0; a < items.size(); a++) {
            extra += items.get(a).toString();
            if (a != items.size() - 1) extra += "\n\n";
        }

        // A missing preference counts as on, so the label and store link are appended after a
        // blank line unless the user turned the setting off.
        if (preferences.getBoolean("pref_support_development", true)) {
            String stringPlaceholder = String.format(context.getString(R.string.settings_tag_support_development),
                    context.getString(R.string.main_label_name));
            extra += "\n\n" + stringPlaceholder + ":\n\n";
            extra += "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.main_label_name));
        intent.putExtra(Intent.EXTRA_TEXT, extra);
        // The chooser title comes from resources, and the subject set above is the app name.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.main_utils_share_via)));
    }

    /**
     * Fetches the current-version file. Returns null when it can't be read or holds no entry.
     */
    public static AboutItem getVersionOnServer(Context context) {
        HttpURLConnection connection = null;
        try {
            // getInputStream sends the request. Any failure here, in the URL or in parsing is
            // caught below and ends in null.
            connection = (HttpURLConnection) new URL(URL_VERSION_ON_SERVER).openConnection();
            InputStream input = connection.getInputStream();
            ArrayList<AboutItem> items = new ArrayList<>();
            new AboutParser(context).parse(input, items);
            // Headers and entries without the version attribute are skipped. The first entry
            // carrying it is returned, and a file with none falls through to null.
            for (AboutItem item : items)
                if (!item.getIsHeader() && item.getExtras().get(AboutParser.ATTRIBUTE_VERSION) != null)
                    return item;
        } catch (Exception e) {
            MainLog.logException(context, TAG, e);
        } finally {
            // Disconnect runs on every path, including the early return from inside the loop.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
