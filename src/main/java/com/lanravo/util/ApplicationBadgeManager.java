/*
 * Sends the launcher badge broadcast for this app's launch activity, with a count that is never
 * below zero; an app without a launch activity sends nothing.
 */
package com.lanravo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the number shown on the app's launcher icon: launchers that support it hear the common badge
 * broadcast (android.intent.action.BADGE_COUNT_UPDATE) naming the app's launch activity.
 */
public class ApplicationBadgeManager {

    private static final String TAG = "ApplicationBadgeManager";

    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String EXTRA_BADGE_COUNT = "badge_count";
    private static final String EXTRA_PACKAGE_NAME = "badge_count_package_name";
    private static final String EXTRA_CLASS_NAME = "badge_count_class_name";

    public static void setAppBadgeCount(Context context, int count) {
        // Negative counts are clamped, so -3 is sent as 0.
        int badgeCount = Math.max(count, 0);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
        // getLaunchIntentForPackage returns null when the package has no launcher entry; with no
        // component there is no class name to put in the broadcast, so the method returns.
        if (launcher == null) {
            ContraUtils.log(TAG, "d", "No launch activity, no badge");
            return;
        }

        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra(EXTRA_BADGE_COUNT, badgeCount);
        intent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
        // The class name, with the package name, tells the launcher which icon to badge.
        intent.putExtra(EXTRA_CLASS_NAME, launcher.getClassName());
        context.sendBroadcast(intent);
        ContraUtils.log(TAG, "d", "App badge count set to " + badgeCount);
    }
}
