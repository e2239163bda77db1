package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches the Unity player of a Unity game by reflection, so the SDK needs no Unity classes. When
 * Unity is absent each method does nothing and returns null.
 */
public class UnityUtils {

    private static final String TAG = "UnityUtils";
    private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

    private static Class<?> getUnityPlayerClass() {
        try {
            return Class.forName(UNITY_PLAYER_CLASS);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The activity Unity is running in (UnityPlayer.currentActivity), or null.
     */
    public static Activity getUnityActivity() {
        Class<?> unityPlayer = getUnityPlayerClass();
        if (unityPlayer == null) {
            return null;
        }
        try {
            Field currentActivity = unityPlayer.getField("currentActivity");
            return (Activity) currentActivity.get(null);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Unable to read UnityPlayer.currentActivity");
            return null;
        }
    }

    /**
     * The class name of the Unity player activity: the activity Unity runs in, or else the host
     * app's launch activity, which is Unity's in a Unity game. Null when Unity is absent.
     */
    public static String getUnityActivityName(Activity activity) {
        if (getUnityPlayerClass() == null) {
            return null;
        }
        Activity unityActivity = getUnityActivity();
        if (unityActivity != null) {
            return unityActivity.getClass().getName();
        }
        if (activity != null) {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            ComponentName component = launchIntent == null ? null : launchIntent.getComponent();
            if (component != null) {
                return component.getClassName();
            }
        }
        return null;
    }

    /**
     * Calls UnityPlayer.UnitySendMessage(gameObject, method, message), which runs the method on
     * that game object in Unity. Does nothing when Unity is absent.
     */
    public static void sendUnityMessage(Activity activity, String gameObject, String method, String message) {
        Class<?> unityPlayer = getUnityPlayerClass();
        if (unityPlayer == null) {
            ContraUtils.log(TAG, "d", String.format("Unity absent, message %s.%s not sent", gameObject, method));
            return;
        }
        try {
            Method sendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            sendMessage.invoke(null, gameObject, method, message);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, String.format("Unable to send Unity message %s.%s", gameObject, method));
        }
    }
}
