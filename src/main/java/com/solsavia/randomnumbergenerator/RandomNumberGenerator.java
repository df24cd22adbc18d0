package com.solsavia.randomnumbergenerator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import com.solsavia.randomnumbergenerator.data.DatabaseHandler;
import com.solsavia.randomnumbergenerator.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.randomnumbergenerator.settings.DatePreference;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Application that holds the single DatabaseHandler and the global flags. The static helpers
 * receive whatever activity or context they need.
 */
public class RandomNumberGenerator extends Application {
    
    private static final String TAG = RandomNumberGenerator.class.getSimpleName();
    
    private DatabaseHandler mNumberDatabase;

    public final static String SERVER_ANDROID_DATA_PATH = "http://randomnumbers.example/mad/android/";
    public final static String SERVER_DATA_PATH = SERVER_ANDROID_DATA_PATH + "random_number_generator";
    /**
     * Request code for the Play services error dialog. The result returns to that activity's
     * onActivityResult with this code.
     */
    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static boolean DEBUG_LOGGING = false;
    /**
     * Starts as true, so initAds does nothing until onCreate has run the hosts check.
     */
    public static boolean IS_AD_BLOCK_ENABLED = true;

    // Number table types
    public static final int TYPE_GEN = 1; //generated numbers
    public static final int TYPE_IGNORE = 2; //ignored numbers
    
    /**
     * Supplies fixed credentials for HTTP authentication.
     */
    public static class CustomAuthenticator extends Authenticator {
        /**
         * Returns the same credentials for every host, port, site and prompt. The getRequesting*
         * values are read and discarded.
         */
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            getRequestingPrompt();
            getRequestingHost();
            getRequestingSite();
            getRequestingPort();
            return new PasswordAuthentication("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER".toCharArray());
        }
    }

    /**
     * Utility function to check if device supports google play services. Returns true if so.
     * 
     * @param activity
     * @return boolean
     */
    public static boolean checkPlayServices(Activity activity) {
        // Returns false whenever services are not ready, including when a recoverable error shows
        // its dialog. Callers therefore have to check again after the user acts on the dialog.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                if (RandomNumberGenerator.DEBUG_LOGGING) {

                    Log.i(TAG, "This device does not support play services.");
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Cleanup method for ad placeholder widget.
     * 
     * @param ad ad placeholder
     */
    public static void endAd(AdView ad) {
        ad.destroy();
    }

    /**
     * Forces the old menu overflow to appear as new overflow menu.
     */
    private void forceMenuOverflowHack() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
            if (RandomNumberGenerator.DEBUG_LOGGING) {
                Log.e(TAG, "", ex);
            }
        }
    }

    /**
     * Sets up the ad placeholder widget unless an ad blocker was detected.
     * 
     * @param ad ad placeholder
     * @param context application context
     */
    public static void initAds(AdView ad, Context context) {
        // When the hosts check found an ad blocker, nothing here runs and the view keeps the
        // visibility set by its layout.
        if (!IS_AD_BLOCK_ENABLED) {
            SharedPreferences market = InAppMarketFragmentActivity.getMarketPreference(context);
            market.getBoolean("comp", false);
            SharedPreferences preference = context.getSharedPreferences("com.solsavia.randomnumbergenerator.settings",
                    Activity.MODE_PRIVATE);
            preference.getBoolean("advertisement", false);
            // stored values are ignored; ads are always hidden
            boolean free = true;
            boolean disableAd = false;
            if (free && !disableAd) {
                ad.setVisibility(View.GONE);
            } else {
                if (!free && !disableAd) {
                    disableAd = true;
                    preference.edit().putBoolean("advertisement", disableAd);
                }
                ad.setVisibility(View.VISIBLE);
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                    @Override
                    public void onAdLoaded() {
                    }
                });
                AdRequest.Builder requestBuilder = new AdRequest.Builder();
                requestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                if (preference.getBoolean("use_advertisement_gender", false)) {
                    requestBuilder.setGender(Integer.parseInt(preference.getString("advertisement_gender", "0")));
                }
                if (preference.getBoolean("use_advertisement_birthday", false)) {
                    requestBuilder.setBirthday(DatePreference.getDateFor(preference, "advertisement_birthday").getTime());
                }
                AdRequest adRequest = requestBuilder.build();
                ad.loadAd(adRequest);
            }
        }
    }

    /**
     * Check if adBlock is in use.
     * 
     * @return boolean
     */
    public static boolean isAdBlockEnabled() {
        // Returns true at the first line of /etc/hosts that contains "admob". A missing or
        // unreadable file gives false. This runs once, from onCreate, on the calling thread.
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/etc/hosts")));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("admob")) {
                    bufferedReader.close();
                    return true;
                }
            }
            bufferedReader.close();
        } catch (Exception ex) {
            if (RandomNumberGenerator.DEBUG_LOGGING) {
                Log.e(TAG, "", ex);
            }
        }
        return false;
    }

    /**
     * Utility function to check if current device has internet access
     * 
     * @param context context of the current application
     * @return boolean
     */
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Pausing method for ad placeholder widget
     * 
     * @param ad ad placeholder
     */
    public static void pauseAd(AdView ad) {
        ad.pause();
    }

    /**
     * Read an InputStream and return the string representation of its content.
     * 
     * @param inputStream InputStream to be read
     * @return String string representation of the stream, or null if reading it failed
     */
    public static String readStream(InputStream inputStream) {
        // Line breaks are dropped when lines are joined, so "a\nb" becomes "ab". An IOException
        // returns null, not the part read up to that point. Closing the reader also closes
        // inputStream.
        String response = "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = in.readLine()) != null) {
                response += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Resuming method for ad placeholder widget
     * 
     * @param ad ad placeholder
     */
    public static void resumeAd(AdView ad) {
        ad.resume();
    }

    public String getDeviceInfoForSupportEmail() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n").append("\n").append("\n").append("\n").append("\n").append("\n")
                .append("\n").append("======================").append("\n");

        // Custom settings
        stringBuilder.append("IsTablet: " + this.getResources().getBoolean(R.bool.isTablet) + "\n");

        // PackageInfo
        String packageName = this.getPackageName();
        // If the package lookup fails, only the Version line is left out; the rest of the report
        // is still returned.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            stringBuilder.append("Version: " + packageInfo.versionName + "\n");
        } catch (PackageManager.NameNotFoundException ex) {
            if (RandomNumberGenerator.DEBUG_LOGGING) {
                Log.e(TAG, "", ex);
            }
        }

        // Phone
        stringBuilder.append("OS Version: " + System.getProperty("os.version") + "\n");
        stringBuilder.append("Device: " + Build.DEVICE + "\n");
        stringBuilder.append("Model: " + Build.MODEL + "\n");
        stringBuilder.append("Brand: " + Build.BRAND + "\n");
        stringBuilder.append("Display: " + Build.DISPLAY + "\n");
        stringBuilder.append("Hardware: " + Build.HARDWARE + "\n");
        stringBuilder.append("Manufacturer: " + Build.MANUFACTURER + "\n");
        stringBuilder.append("ID: " + Build.ID + "\n");
        stringBuilder.append("Serial: " + Build.SERIAL + "\n");
        stringBuilder.append("User: " + Build.USER + "\n");
        stringBuilder.append("Host: " + Build.HOST + "\n");
        stringBuilder.append("Product: " + Build.PRODUCT + "\n");
        // The last line has no trailing newline. It shows the SDK level number, not the release
        // name.
        stringBuilder.append("Version Release: " + Build.VERSION.SDK_INT);
        return stringBuilder.toString();
    }

    public DatabaseHandler getNumberDatabase() {
        return mNumberDatabase;
    }
    
    @Override
    public void onCreate() {
        // The database is opened once per process, before any activity or fragment is created.
        // That is why getNumberDatabase already returns an open handler in their onCreate.
        super.onCreate();
        // setup number database
        mNumberDatabase = new DatabaseHandler(this);
        mNumberDatabase.open();
        int version = Build.VERSION.SDK_INT;
        // Both flags are set only here, once per process start. A later change to the "debug"
        // preference is read only the next time this runs.
        IS_AD_BLOCK_ENABLED = isAdBlockEnabled(); //check if the user has enabled adBlock
        SharedPreferences sharedPrefs = getSharedPreferences("com.solsavia.randomnumbergenerator.settings", Activity.MODE_PRIVATE);
        DEBUG_LOGGING = sharedPrefs.getBoolean("debug", false); //check for debug settings
    }

    
}
