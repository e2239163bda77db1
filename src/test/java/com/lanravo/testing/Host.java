package com.lanravo.testing;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.stub.server.StandInServer;
import com.lanravo.util.LanravoPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the stand-in server: points the SDK's server
 * URL setting at the server, starts each activity the SDK starts and lets the main looper and the
 * network threads run.
 */
public class Host {

    public static final String SERVER_HOST = "local.tournament-api.example";

    public final StandInServer server;
    public final Application app;
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    public Host() throws Exception {
        resetStatics();
        if (System.getenv("HOST_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // A device has an id; Robolectric's starts without one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1ec7ab1e000001");
        String url = server.url().replace("127.0.0.1", SERVER_HOST);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(LanravoPreferences.META_SERVER_URL, url);
    }

    /** Clears the SDK's singletons, which outlive Robolectric's Application from test to test. */
    public static void resetStatics() throws Exception {
        String[][] fields = {
                {"com.lanravo.util.LanravoPreferences", "sInstance"},
                {"com.lanravo.util.LanravoUserPreferences", "sInstance"},
                {"com.lanravo.util.LoginUtil", "mInstance"},
                {"com.lanravo.api.ApiClient", "sInstance"},
                {"com.lanravo.api.ApiTransactions", "sInstance"},
                {"com.lanravo.db.LanravoDBHelper", "sInstance"},
                {"com.lanravo.sso.AccountAuthController", "sInstance"},
                {"com.lanravo.tracking.CognitoTrackManager", "sInstance"},
                {"com.lanravo.react.LanravoModule", "sInstance"},
                {"com.lanravo.activity.HomeActivity", "sReactInstanceManager"},
                {"com.lanravo.activity.HomeActivity", "sReactRootView"},
                {"com.lanravo.activity.HomeActivity", "sPayPalPackage"},
                {"com.lanravo.activity.HomeActivity", "sExtraDimensionsPackage"},
                {"com.lanravo.activity.HomeActivity", "sHomeActivity"},
                {"com.lanravo.activity.HomeActivity", "sContext"},
                {"com.lanravo.activity.HomeActivity", "sBillingPackage"},
                {"com.lanravo.fragment.WelcomeFragment", "mWelcomeFragment"},
                {"com.lanravo.activity.home.HomeActivityHelper", "mActivity"},
                {"com.lanravo.util.deeplink.DeepLinkHelper", "mHomeActivity"},
                {"com.lanravo.util.GameActivityDelegate", "sInstance"},
                {"com.lanravo.context.LanravoContext", "sCurrentMatch"},
                {"com.lanravo.context.LanravoContext", "sCurrentTournament"},
                {"com.lanravo.util.LanravoRandomUtils", "sInstance"},
                {"com.lanravo.Lanravo", "mMatchInfo"},
                {"com.lanravo.Lanravo", "heartbeatPreferences"},
                {"com.lanravo.LanravoSync", "sDelegate"},
                {"com.lanravo.util.ReplayUtil", "mClient"},
                {"com.lanravo.fragment.LeaderboardFragment", "sShownFragment"},
                {"com.lanravo.activity.home.PushNotificationHelper", "mShowingNotification"},
                {"com.lanravo.activity.home.PushNotificationHelper", "mPushPendingDeepLink"},
                {"com.lanravo.util.ApplicationBackgroundMonitor", "mSyncNotificationTitle"},
                {"com.lanravo.util.ApplicationBackgroundMonitor", "mSyncNotificationBody"},
                {"com.lanravo.util.ApplicationBackgroundMonitor", "mIsApplicationBackgrounded"},
                {"com.lanravo.util.ApplicationBackgroundMonitor", "mDisplayLocalNotification"},
                {"com.lanravo.mopub.mobileads.AdProviderMoPub", "mInterstitial"},
                {"com.lanravo.activity.HomeActivity", "sActivityWrapper"},
                {"com.lanravo.util.deeplink.DeepLinkHelper", "pendingDeepLinkIntent"},
                {"com.lanravo.util.deeplink.DeepLinkHelper", "deepLinkIntent"},
                {"com.lanravo.context.LanravoContext", "sReplayResultData"},
                {"com.lanravo.activity.HomeActivity", "sHasCheckedWelcomeBack"},
                {"com.lanravo.util.deeplink.DeepLinkHelper", "isHomeScreenReady"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
                continue;
            }
            field.set(null, null);
        }
        // The React events of earlier tests
        Field events = com.facebook.react.modules.core.DeviceEventManagerModule.class.getDeclaredField("sRecentEvents");
        events.setAccessible(true);
        ((List<?>) events.get(null)).clear();
        // Home screens of earlier tests stay registered on the push bus (they are never paused)
        Field pushHandlers = com.squareup.otto.Bus.class.getDeclaredField("handlersByType");
        pushHandlers.setAccessible(true);
        ((java.util.Map<?, ?>) pushHandlers.get(com.lanravo.push.PushRoutingService.PUSH_MESSAGE_BUS)).clear();
    }

    public void stop() {
        server.stop();
    }

    /**
     * Points the SDK at another stand-in server, e.g. StandInServer.start(1) for access tokens
     * that expire after a second. Call it before the SDK first reads its preferences.
     */
    public void useServer(StandInServer other) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(LanravoPreferences.META_SERVER_URL,
                        other.url().replace("127.0.0.1", SERVER_HOST));
    }

    /** Builds, creates, starts and resumes an activity, pausing the one in front. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        if (!mControllers.isEmpty()) {
            ActivityController<? extends Activity> top = mControllers.get(mControllers.size() - 1);
            if (!top.get().isFinishing()) {
                top.pause();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** A JUnit rule that gives each test a new Host and stops its server afterwards. */
    public static class Rule extends org.junit.rules.ExternalResource {
        public Host host;

        @Override
        protected void before() throws Throwable {
            host = new Host();
        }

        @Override
        protected void after() {
            host.stop();
        }
    }

    /** Starts the example game, presses Play and starts the screen the SDK opened. */
    public Activity play() throws ClassNotFoundException {
        Activity game = start(org.example.game.GameActivity.class, new Intent(app, org.example.game.GameActivity.class));
        game.findViewById(org.example.game.GameActivity.PLAY).performClick();
        return startNext();
    }

    /** The manifest meta-data the SDK reads; change it before the SDK first reads it. */
    public android.os.Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /** Starts the next activity the SDK or the game asked for, or returns null. */
    @SuppressWarnings("unchecked")
    public Activity startNext() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Runs the main looper, its clock kept in step with real time, and waits for the network until
     * the condition holds.
     */
    public boolean runUntil(Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time. */
    public void run(long millis) throws Exception {
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, millis);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The texts a player sees: the activity's views and the showing dialogs. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    public static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
