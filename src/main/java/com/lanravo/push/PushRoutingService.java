package com.lanravo.push;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.squareup.otto.Bus;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

import java.util.Map;

/**
 * Routes a received push message. It is posted on {@link #PUSH_MESSAGE_BUS}, where the home screen
 * listens while it is in front and shows it as an in-app banner. When nothing listens, the message
 * is kept in the preferences for the home screen to show when it comes back; when the app is in
 * the background, a system notification is posted instead, and tapping it opens the home screen
 * with the message (extra "pushMessage"), which leads to the message's destination.
 */
public class PushRoutingService {

    private static final String TAG = "PushRoutingService";

    public static final Bus PUSH_MESSAGE_BUS = new Bus();

    // Push data keys
    static final String DATA_TITLE = "title";
    static final String DATA_MESSAGE = "message";
    static final String DATA_NAVIGATION = "navigation";
    static final String DATA_DEEP_LINK_URL = "deep_link_url";

    static final String EXTRA_PUSH_MESSAGE = "pushMessage";
    static final String NOTIFICATION_CHANNEL_ID = "lanravo";

    private static Application sMonitoredApplication;
    private static Object sUndeliveredWatcher;
    private static Object sLastUndelivered;
    private static int sNotificationId;

    private PushRoutingService() {
    }

    /**
     * Registers the app's ApplicationBackgroundMonitor, once per Application.
     */
    public static synchronized void registerLifeCycleMonitor(Context context) {
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof Application) || appContext == sMonitoredApplication) {
            return;
        }
        sMonitoredApplication = (Application) appContext;
        sMonitoredApplication.registerActivityLifecycleCallbacks(new ApplicationBackgroundMonitor());
    }

    /**
     * Routes a push message received with these data fields: "title", "message", "navigation"
     * and "deep_link_url". Delivery happens on the main thread.
     */
    public static void routePushMessage(Context context, Map<String, String> data) {
        final Context appContext = context.getApplicationContext();
        final PushMessage message = new PushMessage();
        message.title = data.get(DATA_TITLE);
        message.message = data.get(DATA_MESSAGE);
        message.navigation = data.get(DATA_NAVIGATION);
        message.deepLinkUrl = data.get(DATA_DEEP_LINK_URL);
        ContraUtils.log(TAG, "d", "Push received: " + message);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(appContext, message);
            }
        });
    }

    private static synchronized void deliver(Context context, PushMessage message) {
        if (sUndeliveredWatcher == null) {
            sUndeliveredWatcher = new Object() {
                @Subscribe
                public void onDeadEvent(DeadEvent event) {
                    sLastUndelivered = event.event;
                }
            };
            PUSH_MESSAGE_BUS.register(sUndeliveredWatcher);
        }

        sLastUndelivered = null;
        PUSH_MESSAGE_BUS.post(message);
        if (sLastUndelivered != message) {
            return;
        }
        sLastUndelivered = null;

        if (sMonitoredApplication == null || ApplicationBackgroundMonitor.isActivityStopped()) {
            showNotification(context, message);
        } else {
            LanravoPreferences.instance(context).addPushMessage(message);
            ContraUtils.log(TAG, "d", "Push kept for the home screen: " + message);
        }
    }

    private static void showNotification(Context context, PushMessage message) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(EXTRA_PUSH_MESSAGE, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int id = ++sNotificationId;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent onPress = PendingIntent.getActivity(context, id, intent, flags);

        String title = message.title != null ? message.title : context.getString(R.string.skz_push_channel_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId(context))
                .setContentTitle(title)
                .setContentText(message.message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.message))
                .setSmallIcon(notificationIcon(context))
                .setContentIntent(onPress)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(TAG, id, builder.build());
        ContraUtils.log(TAG, "d", "Push shown as a notification: " + message);
    }

    /**
     * The id of the SDK's notification channel, made on first use where channels exist.
     */
    public static String notificationChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.skz_push_channel_name), NotificationManager.IMPORTANCE_HIGH));
            }
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * The app's icon, or a platform icon when the app has none.
     */
    public static int notificationIcon(Context context) {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.ic_dialog_info;
    }
}
