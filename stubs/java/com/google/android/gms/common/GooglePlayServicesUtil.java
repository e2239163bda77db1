// Stand-in for Google Play services' GooglePlayServicesUtil: builds the dialog that explains a failed Play
// services availability check.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

    /**
     * Null for SUCCESS; otherwise a dialog (not yet shown) telling the user what is wrong. requestCode is the
     * code the caller would receive in onActivityResult after fixing Play services; this dialog only closes.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return null;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app won't work unless you enable Google Play services.";
                break;
            case ConnectionResult.SERVICE_MISSING:
                message = "This app won't run without Google Play services, which are missing from your device.";
                break;
            default:
                message = "Google Play services is not available (error " + errorCode + ").";
                break;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
