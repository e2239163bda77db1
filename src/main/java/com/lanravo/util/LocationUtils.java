package com.lanravo.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Reads the device location for the X-Lanravo-Location header with LocationManager. The location
 * is formatted as "latitude,longitude", e.g. "41.878100,-87.629800".
 */
public class LocationUtils {

    private static final String TAG = "LocationUtils";

    // Without a fix by then the callback runs anyway, so a caller waiting on it is not blocked forever.
    private static final long UPDATE_TIMEOUT_MILLIS = 10000;

    private final Context mContext;
    private final LocationManager mLocationManager;

    public LocationUtils(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when the GPS or the network location provider is enabled.
     */
    public boolean isLocationManagerEnabled() {
        if (mLocationManager == null) {
            return false;
        }
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The newest last known location of any provider as "latitude,longitude", or null when there is
     * none or the app may not read the location.
     */
    public String getLocation() {
        if (mLocationManager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            ContraUtils.log(TAG, "w", "No permission to read the location");
            return null;
        }
        if (best == null) {
            return null;
        }
        return String.format(Locale.US, "%f,%f", best.getLatitude(), best.getLongitude());
    }

    /**
     * Asks each enabled provider for one fresh location and runs onUpdate once: when the first
     * location arrives, after UPDATE_TIMEOUT_MILLIS without one, or at once when no provider is
     * enabled or the app may not read the location. Afterwards getLocation returns the new fix.
     * The callback runs on the main thread, except in the immediate case where it runs on the
     * caller's thread.
     */
    public void startLocationUpdates(final Runnable onUpdate) {
        if (mLocationManager == null || !isLocationManagerEnabled()) {
            ContraUtils.log(TAG, "d", "No location provider enabled");
            onUpdate.run();
            return;
        }

        final SingleUpdate update = new SingleUpdate(mLocationManager, onUpdate);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestSingleUpdate(provider, update, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            ContraUtils.log(TAG, "w", "No permission to request location updates");
            update.finish();
            return;
        }
        update.startTimeout();
    }

    /**
     * Runs its callback once, for the first location, the timeout or a failure, and then stops
     * listening.
     */
    private static class SingleUpdate implements LocationListener, Runnable {

        private final LocationManager mLocationManager;
        private final Runnable mOnUpdate;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mDone;

        SingleUpdate(LocationManager locationManager, Runnable onUpdate) {
            mLocationManager = locationManager;
            mOnUpdate = onUpdate;
        }

        void startTimeout() {
            mHandler.postDelayed(this, UPDATE_TIMEOUT_MILLIS);
        }

        void finish() {
            synchronized (this) {
                if (mDone) {
                    return;
                }
                mDone = true;
            }
            mHandler.removeCallbacks(this);
            mLocationManager.removeUpdates(this);
            mOnUpdate.run();
        }

        // The timeout
        @Override
        public void run() {
            ContraUtils.log(TAG, "d", "No location update in time");
            finish();
        }

        @Override
        public void onLocationChanged(Location location) {
            finish();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
