package com.lanravo.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A snapshot of the device state that can change while the app runs (battery, network, storage,
 * locale, time zone, screen), read fresh on every getDevice call.
 */
public class Device {
    private final WritableMap mMap = Arguments.createMap();

    public static Device getDevice(Context context) {
        Device device = new Device();
        WritableMap map = device.mMap;
        map.putString("manufacturer", Build.MANUFACTURER);
        map.putString("model", Build.MODEL);
        map.putString("osVersion", Build.VERSION.RELEASE);
        map.putInt("sdkVersion", Build.VERSION.SDK_INT);
        map.putString("locale", Locale.getDefault().toString());
        map.putString("timeZone", TimeZone.getDefault().getID());

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        map.putInt("screenWidth", metrics.widthPixels);
        map.putInt("screenHeight", metrics.heightPixels);
        map.putInt("densityDpi", metrics.densityDpi);

        // The battery broadcast is sticky, so registering no receiver just reads its last value.
        // The level is a percent from 0 to 100, or -1 when the battery state is unknown.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryLevel = -1;
        boolean isCharging = false;
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryLevel = level >= 0 && scale > 0 ? level * 100 / scale : -1;
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }
        map.putInt("batteryLevel", batteryLevel);
        map.putBoolean("isCharging", isCharging);

        // "WIFI", "MOBILE" and so on, or "NONE" without a connection.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        map.putString("networkType", network != null && network.isConnected() ? network.getTypeName() : "NONE");

        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        long freeBytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        map.putInt("freeDiskSpaceMb", (int) (freeBytes / (1024L * 1024L)));
        return device;
    }

    public WritableMap getMap() {
        return mMap;
    }
}
