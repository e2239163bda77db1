/*
 * Bridges user identity, stored credentials, analytics events and avatar upload between React
 * Native and the native user and tracking services. Callback methods follow an error-first
 * convention, passing null and then the result, while getUserIdentifier resolves a promise
 * instead. uploadAvatar first shrinks and re-encodes the chosen image on disk with
 * saveBitmapToFile. It then uploads the image through the Retrofit user API and reports the
 * server's answer or error back to the same JavaScript callback.
 */
package com.lanravo.react;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

// This React user manager module is responsible for relaying user data between Java and React Native
public class ReactUserManagerModule extends ReactContextBaseJavaModule {

    public ReactUserManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SKZReactUserManager";
    }

    @ReactMethod
    public void getUserId(Callback callback) {
        // The error slot is null on every call, so JavaScript finds the id in the second argument.
        String userId = LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId();
        callback.invoke(null, userId);
    }

    @ReactMethod
    public void getUserIdentifier(Promise promise) {
        String userId = LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId();
        promise.resolve(userId);
    }

    @ReactMethod
    public void updateStoredUsername (String oldUsername, String newUsername) {
        // Passes both names to AccountAuthController; nothing is returned to JavaScript.
        AccountAuthController.getInstance(getReactApplicationContext()).updateUserName(oldUsername, newUsername);

    }

    @ReactMethod
    public void getUserPass(Callback callback) {
        // Looks up the stored credential keyed by the current user's username and returns it as
        // the second callback argument.
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(getReactApplicationContext());
        final String userName = userPrefs.getUser().getUsername();
        final String password = AccountAuthController.getInstance(getReactApplicationContext()).getUserCredential(userName);
        callback.invoke(null, password);
    }

    @ReactMethod
    public void trackEventForUser(String event, ReadableMap attributes, ReadableMap metrics) {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", event));
        HashMap attributeMap;
        HashMap metricsMap;

        // Missing attribute or metric maps become empty maps, so the tracker always receives two
        // non-null maps. Non-null arguments must be ReadableNativeMap for the cast and toHashMap
        // to work.
        if (attributes == null) {
            attributeMap = new HashMap<>();
        } else {
            attributeMap = ((ReadableNativeMap) attributes).toHashMap();
        }

        if (metrics == null) {
            metricsMap = new HashMap<>();
        } else {
            metricsMap = ((ReadableNativeMap) metrics).toHashMap();
        }

        CognitoTrackManager.instance(getReactApplicationContext()).trackEvent(event, attributeMap, metricsMap);
    }

    /**
     * Logs the call only.
     */
    @ReactMethod
    public void updateDefaultAnalyticsAttributes(ReadableMap dict) {
        ContraUtils.log(getClass().getSimpleName(), "d", "updateDefaultAnalyticsAttributes");
    }
    @ReactMethod
    public void updateDefaultAnalyticsMetrics(ReadableMap dict) {
        ContraUtils.log(getClass().getSimpleName(), "d", "updateDefaultAnalyticsMetrics");
    }
    /**
     * Forwards the user id to TrackManager's identity link event.
     */
    @ReactMethod
    public static void sendIdentityLinkEvent(String userId) {
        TrackManager.sendIdentityLinkEvent(userId);
    }
    @ReactMethod
    public void sendDepositAmountEvent(String amount) {

        TrackManager.sendDepositAmountEvent(amount);

    }

    @ReactMethod
    public void uploadAvatar(String avatarImagePath, final Callback reactCallback) {
        // The user id is read before any file work, so the upload goes to whichever user is
        // current when the call arrives.
        final String userId = LanravoPreferences.instance(ReactUserManagerModule.this.getReactApplicationContext()).getCurrentUserId();
        UserApi userApi = ApiClient.getInstance(getReactApplicationContext()).user();

        final File imageFile = new File(avatarImagePath);

        // saveBitmapToFile rewrites the image in place at avatarImagePath before the upload
        // starts. An image that cannot be read or decoded is reported to the callback instead.
        final File avatarFile = saveBitmapToFile(imageFile);
        if (avatarFile == null) {
            WritableMap error = new WritableNativeMap();
            error.putString("reason", "The avatar image could not be read");
            reactCallback.invoke(error, null);
            return;
        }
        // Sent as image/jpeg, matching the JPEG that saveBitmapToFile wrote.
        final TypedFile imageTypedFile = new TypedFile("image/jpeg", avatarFile);

        retrofit.Callback<User> callback = new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                Gson gson = new Gson();
                // The updated user goes back to JavaScript as a JSON string, not as a map.
                String userJson = gson.toJson(user);
                reactCallback.invoke(null, userJson);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Follows the callback convention used throughout this module: the error goes
                // first and the result second. The status, reason and body all come from the
                // server response; with no response (a network error) the reason is the error's
                // message.
                WritableMap error = new WritableNativeMap();
                if (retrofitError.getResponse() == null) {
                    error.putString("reason", retrofitError.getMessage());
                    reactCallback.invoke(error, null);
                    return;
                }
                error.putInt("status", retrofitError.getResponse().getStatus());
                error.putString("reason", retrofitError.getResponse().getReason());
                // The response body text is only logged; the error map sent to JavaScript carries
                // just the status and reason.
                TypedByteArray errorInfo = (TypedByteArray) retrofitError.getResponse().getBody();
                String errorMessage = new String(errorInfo.getBytes());

                ContraUtils.log(getClass().getSimpleName(), "d", "error message: " + errorMessage);
                reactCallback.invoke(error, null);
            }
        };

        userApi.setAvatar(userId, imageTypedFile, callback);
    }

    /**
     * Downsamples the image, overwrites the same file with a quality-100 JPEG and returns that
     * file. Any exception, including one from an image that cannot be decoded, gives null.
     */
    public File saveBitmapToFile(File file){
        try {
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // The first pass reads only the image dimensions into outWidth and outHeight, without
            // decoding pixels.
            boundsOptions.inJustDecodeBounds = true;
            boundsOptions.inSampleSize = 6;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, boundsOptions);
            fis.close();

            int scale = 1;
            // Doubles the sample size while both halved sides stay at least 75 pixels, so a
            // smaller side that starts at 75 or more ends between 75 and 149. For 1200×800 the
            // scale goes 2, 4, 8 and stops because 800/8/2 = 50, giving about 150×100.
            while (boundsOptions.outWidth / scale / 2 >= 75 && boundsOptions.outHeight / scale / 2 >= 75) {
                scale *= 2;
            }
            BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
            scaledOptions.inSampleSize = scale;
            FileInputStream fis2 = new FileInputStream(file);
            // The second pass decodes the pixels at that power-of-two scale. decodeStream returns
            // null for data it cannot decode, so compress then throws into the catch.
            Bitmap selectedBitmap = BitmapFactory.decodeStream(fis2, null, scaledOptions);
            fis2.close();

            // here i override the original image file
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);

            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100 , outputStream);
            outputStream.close();
        } catch (Exception e) {
            return null;
        }
        return file;
    }
}
