package com.lanravo.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Device identifiers sent with API requests.
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    private final Context mContext;

    public DeviceUtils(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The device's Settings.Secure.ANDROID_ID, or null when the system has none.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Wi-Fi MAC address the system reports, or null when it cannot be read (no Wi-Fi service or
     * no ACCESS_WIFI_STATE permission). Since Android 6 the system reports a constant address.
     */
    public String getMACAddress() {
        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (SecurityException e) {
            ContraUtils.log(TAG, "w", "No permission to read the MAC address");
            return null;
        }
    }
}
