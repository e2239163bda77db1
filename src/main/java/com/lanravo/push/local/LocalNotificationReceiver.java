/*
 * Turns an alarm broadcast into a system notification. It builds an intent that opens HomeActivity
 * and wraps it in a PendingIntent. It then posts a notification with the app's icon that is
 * removed when tapped.
 */
package com.lanravo.push.local;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;

/**
 * Receives the unfinished-game alarm and posts a notification that opens the home screen.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    /**
     * The same number is both the notification id and the PendingIntent request code. A later
     * alarm therefore replaces the shown notification instead of adding a second one.
     */
    static final int UNFINISHED_GAME_NOTIFICATION_ID = 7;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent(context, HomeActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity and
        // cannot start one without a task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes its extras, so
        // repeated alarms do not pile up stale intents.
        PendingIntent onPress = PendingIntent.getActivity(context, UNFINISHED_GAME_NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String body = context.getString(R.string.skz_unfinished_game_message);
        // Without BigTextStyle only setContentText would show, which is cut to one line;
        // BigTextStyle lets the expanded notification show the full message.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.skz_unfinished_game_title))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(onPress)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(UNFINISHED_GAME_NOTIFICATION_ID, builder.build());
    }
}
