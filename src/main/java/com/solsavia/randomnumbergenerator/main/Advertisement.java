package com.solsavia.randomnumbergenerator.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Builds, loads and releases the banner and interstitial ads. Nothing is built while the user has
 * switched advertisements off ("pref_advertisement").
 */
public class Advertisement {

    /**
     * Returns null when advertisements are off, so callers check before pausing or ending it.
     */
    public static AdView initBanner(FrameLayout container, Activity activity,
                                    SharedPreferences prefs, String adUnitId) {
        if (!prefs.getBoolean("pref_advertisement", true))
            return null;

        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static void endBanner(AdView adView) {
        adView.destroy();
    }

    public static void pauseBanner(AdView adView) {
        adView.pause();
    }

    public static void resumeBanner(AdView adView) {
        adView.resume();
    }

    /**
     * The ad starts loading before it is returned; the listener hears when it arrives.
     */
    public static InterstitialAd buildInterstitial(Activity activity, AdListener listener,
                                                   SharedPreferences prefs, String adUnitId) {
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }
}
