package com.lanravo.testing;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.Event;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.stub.server.StandInServer;
import com.lanravo.util.LanravoPreferences;

import org.example.game.GameActivity;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the stand-in server: a JUnit rule
 * ({@code @Rule public final Host mHost = new Host();}) that before each test resets the SDK's
 * statics, starts the server and points the SDK's server URL setting at it, and stops the server
 * after; it starts each activity the SDK starts and lets the main looper and the network threads run.
 */
public class Host extends ExternalResource {

    private static final String SERVER_HOST = "local.tournament-api.example";
    /** The Authorization header of the example game's own calls: its game id, no secret. */
    public static final String GAME_AUTHORIZATION = "Basic " + java.util.Base64.getEncoder().encodeToString("1001:".getBytes());

    public StandInServer server;
    public Application app;
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        resetStatics();
        if (System.getenv("HOST_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // A device has an id; Robolectric's starts without one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1ec7ab1e000001");
        useServer(server);
    }

    @Override
    protected void after() {
        server.stop();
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

    /**
     * Points the SDK at another stand-in server, e.g. StandInServer.start(1) for access tokens
     * that expire after a second. Call it before the SDK first reads its preferences.
     */
    public void useServer(StandInServer other) {
        metaData().putString(LanravoPreferences.META_SERVER_URL, other.url().replace("127.0.0.1", SERVER_HOST));
    }

    /** The manifest meta-data the SDK reads; change it before the SDK first reads it. */
    public android.os.Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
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

    /** The activities started so far, the first first. */
    public List<Activity> started() {
        List<Activity> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : mControllers) {
            activities.add(controller.get());
        }
        return activities;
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

    /** Starts the example game with the intent and presses Play. */
    public GameActivity pressPlay(Intent gameIntent) {
        GameActivity game = start(GameActivity.class, gameIntent);
        game.findViewById(GameActivity.PLAY).performClick();
        return game;
    }

    public GameActivity pressPlay() {
        return pressPlay(new Intent(app, GameActivity.class));
    }

    /** Starts the example game, presses Play and starts the screen the SDK opened. */
    public Activity play() throws ClassNotFoundException {
        pressPlay();
        return startNext();
    }

    /** Starts the example game, presses Play and follows the screens as a new player does until Home. */
    public HomeActivity playToHome() throws Exception {
        pressPlay();
        return toHome();
    }

    /** Starts each screen the SDK opens until Home; returns Home once React is up. */
    public HomeActivity toHome() throws Exception {
        return reactUp(next(HomeActivity.class));
    }

    /** HomeActivity started as Lanravo.launch starts it, once React is up. */
    public HomeActivity startHome() throws Exception {
        return reactUp(start(HomeActivity.class, new Intent(app, HomeActivity.class)));
    }

    private HomeActivity reactUp(final HomeActivity home) throws Exception {
        assertTrue("React up", runUntil(() -> home.getReactInstanceManager().getCurrentReactContext() != null, 10000));
        return home;
    }

    /** Starts each screen the SDK or the game opens until one of the type; returns it. */
    public <T extends Activity> T next(final Class<T> type) throws Exception {
        final Activity[] started = new Activity[1];
        assertTrue(type.getSimpleName() + " started", runUntil(() -> {
            started[0] = startNext();
            return type.isInstance(started[0]);
        }, 60000));
        return type.cast(started[0]);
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
        runUntil(() -> false, millis);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Another install of the game signs a player up on the server; returns the user's id. */
    public String createUser(String username, String password) throws Exception {
        String body = "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}";
        Request request = new Request.Builder().url(server.url() + "/v1/users")
                .header("Authorization", GAME_AUTHORIZATION)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(201, response.code());
            return new com.google.gson.JsonParser().parse(response.body().string()).getAsJsonObject().get("id").getAsString();
        }
    }

    // region The JS side and the screens

    /** A native module of Home's React context, as the JS side fetches it. */
    public static <T extends NativeModule> T module(HomeActivity home, Class<T> type) {
        return home.getReactInstanceManager().getCurrentReactContext().getNativeModule(type);
    }

    /** The last React event sent so far (null if none), to read later events from. */
    public static Event lastEvent() {
        List<Event> events = DeviceEventManagerModule.getRecentEvents();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** The React events sent after the mark (all of them for null). */
    public static List<Event> eventsAfter(Event mark) {
        List<Event> events = DeviceEventManagerModule.getRecentEvents();
        return events.subList(events.lastIndexOf(mark) + 1, events.size());
    }

    /** The events sent after the mark, each as "name data". */
    public static List<String> sent(Event mark) {
        List<String> texts = new ArrayList<>();
        for (Event event : eventsAfter(mark)) {
            texts.add(event.toString());
        }
        return texts;
    }

    /** The last event of that name sent after the mark, or null. */
    public static Event event(Event mark, String name) {
        Event found = null;
        for (Event event : eventsAfter(mark)) {
            if (event.name.equals(name)) {
                found = event;
            }
        }
        return found;
    }

    /** The added fragment of the type that is not being removed, or null. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The fragment in the SDK screen's contents_container. */
    public static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types the text into the field. */
    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The texts a player sees: the activity's views and the showing dialogs. */
    public static List<String> texts(Activity activity) {
        List<String> texts = texts(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    /** The visible texts in the view and below it. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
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

    // endregion
}
