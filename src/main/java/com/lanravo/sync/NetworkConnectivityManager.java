package com.lanravo.sync;

import com.facebook.react.bridge.Callback;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the connection to the configured server.
 */
public class NetworkConnectivityManager {

    private static final String TAG = "NetworkConnectivityManager";
    private static final int TIMEOUT_MILLIS = 5000;

    private static NetworkConnectivityManager sInstance;

    private NetworkConnectivityManager() {
    }

    public static synchronized NetworkConnectivityManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkConnectivityManager();
        }
        return sInstance;
    }

    /**
     * Sends one HEAD request to the server and calls back with the round trip in milliseconds, or
     * with -1 when the server cannot be reached in time. Blocks until then, so call it off the main
     * thread.
     */
    public void checkSignalStrengthWithPing(Callback callback) {
        long roundTripMillis = -1;
        HttpURLConnection connection = null;
        try {
            String serverUrl = LanravoPreferences.instance().getServerUrl();
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            long start = System.nanoTime();
            // Any HTTP answer, whatever its status, completes the round trip.
            connection.getResponseCode();
            roundTripMillis = (System.nanoTime() - start) / 1000000L;
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Ping failed");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        ContraUtils.log(TAG, "d", "Ping round trip: " + roundTripMillis + " ms");
        // Passed as an int: the JS bridge carries numbers as int or double, not long.
        callback.invoke((int) roundTripMillis);
    }
}
