/*
 * Headless, retained fragment that keeps the splash up for a set time and may show an interstitial
 * ad before finishing the host activity. onCreate decides whether to request an ad and starts
 * SplashDelayTask, which waits 500 ms, or 3000 ms when an ad was requested. When the wait ends, or
 * the ad loads first, the loaded ad is shown and the activity finishes, but only while the
 * fragment is started. The resumed and delayFinished flags let onStart complete a wait that ended
 * while the fragment was stopped. onDestroy cancels the task.
 */
package com.solsavia.randomnumbergenerator.main.start;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.solsavia.randomnumbergenerator.main.Advertisement;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class SplashFragment extends Fragment {

    private final String tag = SplashFragment.class.getSimpleName();

    private Activity activity;
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    private MainApplication application;

    private SplashDelayTask delayTask;
    /**
     * True between onStart and onStop.
     */
    private boolean resumed;
    /**
     * Set on the UI thread when the wait ends. onStart reads it to finish a splash that could not
     * finish while stopped.
     */
    private boolean delayFinished;

    private InterstitialAd interstitialAd;

    private final long shortDelay = 500;
    private final long longDelay = 3000;

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps the task and the ad across activity recreation. onStart
        // picks up the new activity.
        setRetainInstance(true);
        activity = getActivity();

        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();

        // Show an interstitial on every third app open
        boolean advertisementEnabled = prefs.getBoolean("pref_advertisement", true);
        // StartActivity has already incremented the open count, so opens 3, 6, 9 and so on request
        // an ad. Example: count 6 gives 6 % 3 == 0. An ad is also requested only when ads are
        // enabled and a network is available.
        if (configPrefs.getInt("pref_app_opens", 0) % 3 == 0
                && advertisementEnabled
                && MainUtils.isNetworkAvailable(getActivity()))
            interstitialAd = Advertisement.buildInterstitial(getActivity(),
                    new SplashAdListener(), prefs, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        delayTask = new SplashDelayTask();
        delayTask.execute();
    }

    /**
     * Covers a delay that ended while stopped: finishing waits until the fragment is started
     * again. The retained fragment outlives a recreated activity, so the current one is taken here.
     */
    @Override
    public void onStart() {
        super.onStart();
        activity = getActivity();
        resumed = true;
        if (delayFinished) {
            if (interstitialAd != null && interstitialAd.isLoaded())
                interstitialAd.show();
            activity.finish();
        }
    }

    @Override
    public void onStop() {
        // Cleared first so a wait that ends while stopped does not finish the activity.
        resumed = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // After cancel, AsyncTask does not call onPostExecute, so a destroyed fragment never
        // finishes an activity.
        if (delayTask != null)
            delayTask.cancel(true);
        super.onDestroy();
    }

    private class SplashDelayTask extends AsyncTask<Void, Void, Void> {

        private long startTime;

        public boolean isRunning() {
            return getStatus().equals(Status.RUNNING);
        }

        @Override
        protected Void doInBackground(Void ... voids) {
            return waitForSplash(voids);
        }

        /**
         * Sleeps in 100 ms steps and checks for cancellation between them, so a cancel takes
         * effect within about one step. Example: 3000 ms takes 30 steps and 500 ms takes 5.
         */
        protected Void waitForSplash(Void ... voids) {

            long delay = shortDelay;
            if (interstitialAd != null)
                delay = longDelay;

            long waitPeriod = 100;
            int counter = 0;

            while ((counter * waitPeriod) < delay) {
                if (isCancelled()) return null;
                try {
                    Thread.sleep(waitPeriod);
                } catch (InterruptedException e) {
                }
                counter++;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
            // Reset here so a new wait starts unfinished.
            delayFinished = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            onDelayFinished(aVoid);
        }

        /**
         * Runs on the UI thread. If the fragment is stopped, only delayFinished is set and onStart
         * does the rest.
         */
        protected void onDelayFinished(Void result) {
            startTime = System.currentTimeMillis() - startTime;

            delayFinished = true;
            if (resumed) {
                if (interstitialAd != null && interstitialAd.isLoaded())
                    interstitialAd.show();
                if (activity != null)
                    activity.finish();
            }
        }

    };

    public class SplashAdListener extends AdListener {

        /**
         * On failure nothing happens here; the 3000 ms wait still ends the splash.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        /**
         * If the ad loads before the wait ends, it is shown at once and the wait is cancelled so
         * onDelayFinished cannot finish the activity a second time. While stopped, nothing happens
         * here and the ad is shown later, once the delay has finished and onStart runs.
         */
        @Override
        public void onAdLoaded() {
            if (resumed) {
                interstitialAd.show();
                if (delayTask != null && delayTask.isRunning())
                    delayTask.cancel(true);
                if (activity != null)
                    activity.finish();
            }
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdLeftApplication() {
        }

    };

}
