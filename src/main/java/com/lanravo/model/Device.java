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
    private String manufacturer;
    private String model;
    private String osVersion;
    private int sdkVersion;
    private String locale;
    private String timeZone;
    private int screenWidth;
    private int screenHeight;
    private int densityDpi;
    // Percent from 0 to 100, or -1 when the battery state is unknown.
    private int batteryLevel;
    private boolean isCharging;
    // "WIFI", "MOBILE" and so on, or "NONE" without a connection.
    private String networkType;
    private int freeDiskSpaceMb;

    public static Device getDevice(Context context) {
        Device device = new Device();
        device.manufacturer = Build.MANUFACTURER;
        device.model = Build.MODEL;
        device.osVersion = Build.VERSION.RELEASE;
        device.sdkVersion = Build.VERSION.SDK_INT;
        device.locale = Locale.getDefault().toString();
        device.timeZone = TimeZone.getDefault().getID();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        device.screenWidth = metrics.widthPixels;
        device.screenHeight = metrics.heightPixels;
        device.densityDpi = metrics.densityDpi;

        // The battery broadcast is sticky, so registering no receiver just reads its last value.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            device.batteryLevel = level >= 0 && scale > 0 ? level * 100 / scale : -1;
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            device.isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        } else {
            device.batteryLevel = -1;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        device.networkType = network != null && network.isConnected() ? network.getTypeName() : "NONE";

        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        long freeBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        device.freeDiskSpaceMb = (int) (freeBytes / (1024L * 1024L));
        return device;
    }

    public WritableMap getMap() {
        WritableMap map = Arguments.createMap();
        map.putString("manufacturer", manufacturer);
        map.putString("model", model);
        map.putString("osVersion", osVersion);
        map.putInt("sdkVersion", sdkVersion);
        map.putString("locale", locale);
        map.putString("timeZone", timeZone);
        map.putInt("screenWidth", screenWidth);
        map.putInt("screenHeight", screenHeight);
        map.putInt("densityDpi", densityDpi);
        map.putInt("batteryLevel", batteryLevel);
        map.putBoolean("isCharging", isCharging);
        map.putString("networkType", networkType);
        map.putInt("freeDiskSpaceMb", freeDiskSpaceMb);
        return map;
    }
}
