package com.lanravo.push.local;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.push.PushRoutingService;

/**
 * Receives the unfinished-game alarm and posts a notification that opens the home screen.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    static final int UNFINISHED_GAME_NOTIFICATION_ID = 7;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent(context, HomeActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent onPress = PendingIntent.getActivity(context, UNFINISHED_GAME_NOTIFICATION_ID, open, flags);

        String body = context.getString(R.string.skz_unfinished_game_message);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                PushRoutingService.notificationChannelId(context))
                .setContentTitle(context.getString(R.string.skz_unfinished_game_title))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(PushRoutingService.notificationIcon(context))
                .setContentIntent(onPress)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(UNFINISHED_GAME_NOTIFICATION_ID, builder.build());
    }
}
