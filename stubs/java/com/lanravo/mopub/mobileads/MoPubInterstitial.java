// Stand-in for the ad library's MoPubInterstitial: a full-screen ad for one ad unit. There is no ad service here,
// so no ad ever loads: load() makes the listener hear onInterstitialFailed (NO_FILL) on the main thread, and the
// interstitial never becomes ready.
package com.lanravo.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPubInterstitial {

    private static final String TAG = "MoPubInterstitial";

    public interface InterstitialAdListener {

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mDestroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        Log.d(TAG, "Loading interstitial for ad unit " + mAdUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A destroyed interstitial tells its listener nothing more.
                if (mDestroyed) {
                    return;
                }
                Log.d(TAG, "No ad for ad unit " + mAdUnitId);
                if (mListener != null) {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    /**
     * Whether an ad has loaded and can be shown; never, as no ad loads.
     */
    public boolean isReady() {
        return false;
    }

    /**
     * Shows the loaded ad; false when none is loaded, which is always the case here.
     */
    public boolean show() {
        Log.d(TAG, "Interstitial for ad unit " + mAdUnitId + " is not ready to show");
        return false;
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }
}
