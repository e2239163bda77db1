// Stand-in for the ad library glue AdProviderMoPub: loads and holds the one interstitial of the app. With no ad
// service an interstitial never loads, so the listener always hears onInterstitialFailed.
package com.lanravo.mopub.mobileads;

import android.app.Activity;

import com.lanravo.util.ContraUtils;

public class AdProviderMoPub {

    private static final String TAG = "AdProviderMoPub";

    /** True between an interstitial's load and its show; the listeners set it. */
    public static boolean readyToDisplayAds = false;

    /** The current interstitial, null when none is loading or loaded. */
    public static MoPubInterstitial mInterstitial;

    /**
     * Starts loading an interstitial for adUnit, replacing the current one; listener hears how it goes.
     */
    public static void displayAdForUnit(Activity activity, String adUnit, MoPubInterstitial.InterstitialAdListener listener) {
        onDestroy();
        ContraUtils.log(TAG, "d", "Requesting interstitial for ad unit " + adUnit);
        mInterstitial = new MoPubInterstitial(activity, adUnit);
        mInterstitial.setInterstitialAdListener(listener);
        mInterstitial.load();
    }

    /**
     * Frees the current interstitial, if any; its listener hears nothing more.
     */
    public static void onDestroy() {
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
        readyToDisplayAds = false;
    }
}
