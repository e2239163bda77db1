// Stand-in for the ad library glue MopubPreloadInterstitialDelegate: listens to an interstitial loaded ahead of
// time from JS and shows it when JS asks; the JS callback hears true after the ad was shown and dismissed, false
// when no ad could be shown.
package com.lanravo.mopub.mobileads;

import com.facebook.react.bridge.Callback;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.ContraUtils;

public class MopubPreloadInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {

    private static final String TAG = "MopubPreloadDelegate";

    private Callback mCallback;

    /**
     * activity is the home screen that asked for the ad; the ad shows over it.
     */
    public MopubPreloadInterstitialDelegate(HomeActivity activity) {
    }

    /**
     * Shows the preloaded interstitial if it has loaded; callback hears false at once when it has not.
     */
    public void displayInterstitialIfLoaded(Callback callback) {
        MoPubInterstitial interstitial = AdProviderMoPub.mInterstitial;
        if (interstitial != null && interstitial.isReady()) {
            mCallback = callback;
            interstitial.show();
        } else {
            callback.invoke(false);
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        AdProviderMoPub.readyToDisplayAds = true;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        ContraUtils.log(TAG, "d", "Preloaded interstitial failed to load: " + errorCode);
        AdProviderMoPub.onDestroy();
        finish(false);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        AdProviderMoPub.readyToDisplayAds = false;
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        AdProviderMoPub.onDestroy();
        finish(true);
    }

    private void finish(boolean shown) {
        if (mCallback != null) {
            Callback callback = mCallback;
            mCallback = null;
            callback.invoke(shown);
        }
    }
}
