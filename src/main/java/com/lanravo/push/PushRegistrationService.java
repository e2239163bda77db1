package com.lanravo.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers the device's push token: sends it to the server for the current user.
 */
public class PushRegistrationService {

    private static final String TAG = "PushRegistrationService";

    private PushRegistrationService() {
    }

    /**
     * Registers the push token of this app instance.
     */
    public static void register(Context context) {
        register(context, null);
    }

    /**
     * Registers the given token, or this app instance's token when it is null. The token is sent
     * only while push is enabled and a user is signed in.
     */
    public static void register(Context context, String token) {
        if (token == null) {
            try {
                token = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", e, "No push token available");
            }
        }
        if (token == null) {
            ContraUtils.log(TAG, "w", "No push token to register");
            return;
        }

        LanravoPreferences prefs = LanravoPreferences.instance(context);
        if (!prefs.isPushEnabled()) {
            ContraUtils.log(TAG, "d", "Push is disabled, token not sent");
            return;
        }
        String userId = prefs.getCurrentUserId();
        if (userId == null) {
            ContraUtils.log(TAG, "d", "No signed-in user, token not sent");
            return;
        }

        ApiClient.getInstance(context).user().updatePushToken(userId, new UserApi.PushTokenRequest(token),
                new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        ContraUtils.log(TAG, "d", "Push token registered");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ContraUtils.log(TAG, "e", "Push token registration failed: " + error.getMessage());
                    }
                });
    }
}
