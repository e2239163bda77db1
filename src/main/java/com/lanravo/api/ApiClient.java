package com.lanravo.api;

import android.app.Activity;
import android.content.Context;

/**
 * The API client for the game endpoint: UserApi and LanravoApi, plus the OAuth calls of
 * ApiCommon. One instance per process, built on first use.
 */
public class ApiClient extends ApiCommon {
    private static ApiClient sInstance;

    private ApiClient(Context context) {
        ApiSetup(0, context);
        // ApiSetup leaves the Basic client credentials on every call. A stored grant is put back
        // here, or refreshed when it has expired.
        checkAuth();
    }

    /**
     * The application context is kept, so any context may be passed.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiClient(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Rebuilds the APIs against the server URL the preferences give now, keeping the signed-in
     * state.
     */
    public void refreshServerUrl(Activity activity) {
        ApiSetup(0, activity.getApplicationContext());
        checkAuth();
    }
}
