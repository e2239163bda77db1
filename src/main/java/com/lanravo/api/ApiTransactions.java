package com.lanravo.api;

import android.app.Activity;
import android.content.Context;

/**
 * The API client for the payment endpoint (PaymentApi), with the OAuth calls of ApiCommon. One
 * instance per process, built on first use.
 */
public class ApiTransactions extends ApiCommon {
    private static ApiTransactions sInstance;

    private ApiTransactions(Context context) {
        ApiSetup(1, context);
        checkAuth();
    }

    public static synchronized ApiTransactions getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiTransactions(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Rebuilds the payment API against the payment URL the preferences give now, keeping the
     * signed-in state.
     */
    public void refreshServerUrl(Activity activity) {
        ApiSetup(1, activity.getApplicationContext());
        checkAuth();
    }
}
