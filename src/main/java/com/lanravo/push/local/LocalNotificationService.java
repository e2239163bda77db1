package com.lanravo.push.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanravo.util.ContraUtils;

/**
 * Schedules the reminder about an unfinished game.
 */
public class LocalNotificationService {

    private static final String TAG = "LocalNotificationService";

    /**
     * Request code of the alarm. Lanravo cancels the alarm with a PendingIntent made from the same
     * receiver intent, request code and flags, so they must stay in step.
     */
    public static final int UNFINISHED_GAME_REQUEST_CODE = 7;

    private final Context mContext;

    public LocalNotificationService(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Shows the reminder after this many seconds, replacing one already scheduled.
     */
    public void scheduleUnfinishedGameNotification(int seconds) {
        Intent intent = new Intent(mContext, LocalNotificationReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(mContext, UNFINISHED_GAME_REQUEST_CODE, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, sender);
        ContraUtils.log(TAG, "d", "Unfinished game notification in " + seconds + " s");
    }
}
