package com.lanravo.activity;

import android.os.Bundle;
import android.os.IBinder;

import com.lanravo.R;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.NetworkStateListener;

/**
 * Shown while the device is offline. While in front it listens for connectivity changes, and
 * when the network is back it runs the retry handed over in the "RelaunchLanravo" extra and
 * finishes.
 */
public class NoNetworkActivity extends LanravoInternalActivity {

    public static final String RELAUNCH_LANRAVO = "RelaunchLanravo";

    private static final String TAG = "NoNetworkActivity";

    private NetworkStateListener mNetworkListener;
    private boolean mRelaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (NetworkStateListener.isNetworkConnected(getApplicationContext())) {
            relaunch();
            return;
        }

        mNetworkListener = new NetworkStateListener(new Runnable() {
            @Override
            public void run() {
                relaunch();
            }
        });
        mNetworkListener.register(this);
    }

    @Override
    protected void onPause() {
        if (mNetworkListener != null) {
            mNetworkListener.unregister();
            mNetworkListener = null;
        }
        super.onPause();
    }

    /**
     * Runs the retry at most once. The extra is a Bundle holding the Runnable binder under the
     * same key.
     */
    private void relaunch() {
        if (mRelaunched) {
            return;
        }
        mRelaunched = true;
        ContraUtils.log(TAG, "i", "Network is back, relaunching");

        Bundle relaunchBundle = getIntent().getBundleExtra(RELAUNCH_LANRAVO);
        IBinder binder = relaunchBundle != null ? relaunchBundle.getBinder(RELAUNCH_LANRAVO) : null;
        if (binder instanceof Runnable) {
            ((Runnable) binder).run();
        }

        finish();
    }
}
