package com.lanravo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;

/**
 * Tells whether the device is online, and waits for it to come online: once registered, the
 * listener runs its callback the first time a connectivity broadcast finds the network connected,
 * then unregisters itself. The connectivity broadcast is sticky, so a device that is already online
 * runs the callback right after registering.
 */
public class NetworkStateListener extends BroadcastReceiver {

    private static final String TAG = "NetworkStateListener";

    /**
     * A Runnable that can travel in a Bundle (Bundle.putBinder) to the activity that waits for the
     * network, which runs it once the network is back.
     */
    public static abstract class NetworkStateRunnable extends Binder implements Runnable {
    }

    private final Runnable mOnConnected;
    private Context mRegisteredContext;

    public NetworkStateListener(Runnable onConnected) {
        mOnConnected = onConnected;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public synchronized void register(Context context) {
        if (mRegisteredContext == null) {
            mRegisteredContext = context;
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public synchronized void unregister() {
        if (mRegisteredContext != null) {
            mRegisteredContext.unregisterReceiver(this);
            mRegisteredContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isNetworkConnected(context)) {
            ContraUtils.log(TAG, "d", "Network still disconnected");
            return;
        }
        synchronized (this) {
            if (mRegisteredContext == null) {
                return;
            }
            unregister();
        }
        ContraUtils.log(TAG, "d", "Network connected");
        mOnConnected.run();
    }
}
