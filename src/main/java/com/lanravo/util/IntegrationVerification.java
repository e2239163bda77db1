/*
 * Fails fast with a RuntimeException when the stored preferences mark a sandbox environment and
 * the app lacks external storage read or write permission. The preferences it loads are left in a
 * public static field.
 */
package com.lanravo.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class IntegrationVerification {

    public static LanravoPreferences globalPref;

    /**
     * Throws an error if a required permission is not granted.
     */
    public static void verifyPermissions(Activity activity) {

        globalPref = LanravoPreferences.instance(activity);

        PackageManager packageManager = activity.getPackageManager();
        // Outside sandbox mode nothing is checked. Read is tested before write, so if both are
        // missing only the read error is thrown.
        if(globalPref.isSandboxEnvironment()) {
            if (packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Please grant permissions for READ_EXTERNAL_STORAGE in your AndroidManifest");
            }
            if (packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Please grant permissions for WRITE_EXTERNAL_STORAGE in your AndroidManifest");
            }
        }
    }

}
