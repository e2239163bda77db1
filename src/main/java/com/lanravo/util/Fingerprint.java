package com.lanravo.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A stable fingerprint of this device, sent in the X-Lanravo-Fingerprint header. It has the form
 * "$android$v0$" followed by the 40 hex digits of a SHA-1 over the device's build properties and
 * its ANDROID_ID, so it stays the same for one device and differs between devices.
 */
public class Fingerprint {

    private static final String PREFIX = "$android$v0$";

    public static String fingerprint(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder properties = new StringBuilder();
        properties.append(Build.MANUFACTURER).append('|')
                .append(Build.BRAND).append('|')
                .append(Build.MODEL).append('|')
                .append(Build.DEVICE).append('|')
                .append(Build.PRODUCT).append('|')
                .append(Build.BOARD).append('|')
                .append(Build.HARDWARE).append('|')
                .append(androidId);
        return PREFIX + sha1Hex(properties.toString());
    }

    private static String sha1Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
