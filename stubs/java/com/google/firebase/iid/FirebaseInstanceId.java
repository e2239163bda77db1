// Stand-in for Firebase's FirebaseInstanceId: the app instance's push token. The token is made once per install
// and kept in SharedPreferences on the device until deleteInstanceId forgets it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.android.gms.appid";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences mPreferences;

    private FirebaseInstanceId(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The instance of the running app. Throws IllegalStateException when no application is running in this
     * process (the default Firebase app is initialized with the application).
     */
    public static FirebaseInstanceId getInstance() {
        Context application = currentApplication();
        if (application == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return new FirebaseInstanceId(application);
    }

    /**
     * The push token: an instance id and a secret part, made on first use.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = mPreferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = randomString(8) + ":" + randomString(105);
                mPreferences.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    /**
     * Forgets the instance id and its token; the next getToken makes new ones.
     */
    public void deleteInstanceId() throws IOException {
        synchronized (FirebaseInstanceId.class) {
            if (!mPreferences.edit().remove(KEY_TOKEN).commit()) {
                throw new IOException("Could not delete the instance id");
            }
        }
    }

    private static String randomString(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
