package com.lanravo.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.react.LanravoModule;
import com.lanravo.testing.Host;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.LanravoPreferences;

import org.example.game.GameActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push and notifications on the home screen, run from the example game's Play.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Host mHost;
    private List<Activity> mOpened;
    private HomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
        mOpened = openHome(mHost);
        mHome = (HomeActivity) mOpened.get(mOpened.size() - 1);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * A new player presses Play in the example game and follows the SDK to its home screen: the
     * activities opened, the game first and the home screen, with React loaded, last.
     */
    public static List<Activity> openHome(final Host host) throws Exception {
        final List<Activity> opened = new ArrayList<>();
        opened.add(host.start(GameActivity.class, new Intent(host.app, GameActivity.class)));
        ((Button) opened.get(0).findViewById(GameActivity.PLAY)).performClick();
        assertTrue(host.runUntil(() -> {
            Activity next = host.startNext();
            if (next != null) {
                opened.add(next);
            }
            Activity last = opened.get(opened.size() - 1);
            return last instanceof HomeActivity
                    && ((HomeActivity) last).getReactInstanceManager().getCurrentReactContext() != null;
        }, 30000));
        return opened;
    }

    public static LanravoModule lanravoModule(HomeActivity home) {
        return home.getReactInstanceManager().getCurrentReactContext().getNativeModule(LanravoModule.class);
    }

    static DeviceEventManagerModule.Event emitted(int since, String name) {
        List<DeviceEventManagerModule.Event> events = DeviceEventManagerModule.getRecentEvents();
        for (DeviceEventManagerModule.Event event : events.subList(Math.min(since, events.size()), events.size())) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }

    private InAppNotification banner() {
        for (Fragment fragment : mHome.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InAppNotification && fragment.isAdded() && !fragment.isRemoving()) {
                return (InAppNotification) fragment;
            }
        }
        return null;
    }

    private static PushMessage push(String title, String navigation, String deepLinkUrl) {
        PushMessage push = new PushMessage();
        push.title = title;
        push.message = title + " message";
        push.navigation = navigation;
        push.deepLinkUrl = deepLinkUrl;
        return push;
    }

    @Test
    public void registeredPushTokenReachesServer() throws Exception {
        final String userId = LanravoPreferences.instance(mHome).getCurrentUserId();
        Lanravo.registerPushToken(mHome, "game-token-1");
        assertTrue(mHost.runUntil(() -> "game-token-1".equals(mHost.server.getPushTokens().get(userId)), 10000));
    }

    @Test
    public void pushMessageShowsBannerAndItsTapOpensTheDestination() throws Exception {
        PushRoutingService.PUSH_MESSAGE_BUS.post(push("Spring promo", "promo", "lanravo://promo?code=SPRING"));
        assertTrue(mHost.runUntil(() -> Host.texts(mHome).contains("Spring promo message"), 5000));
        assertTrue(Host.texts(mHome).contains("Spring promo"));

        int since = DeviceEventManagerModule.getRecentEvents().size();
        banner().getView().performClick();
        mHost.run(200);
        assertEquals("SPRING", emitted(since, "redeemPromoCode").data);
        assertNull(banner());
    }

    @Test
    public void bannersComeOneAtATimeAndLeaveOnTheirOwn() throws Exception {
        PushRoutingService.PUSH_MESSAGE_BUS.post(push("First", "store", "lanravo://store"));
        PushRoutingService.PUSH_MESSAGE_BUS.post(push("Second", "store", "lanravo://store"));
        assertTrue(mHost.runUntil(() -> Host.texts(mHome).contains("First"), 5000));
        assertFalse(Host.texts(mHome).contains("Second"));
        assertTrue(mHost.runUntil(() -> Host.texts(mHome).contains("Second"), InAppNotification.DISPLAY_INTERVAL + 2000));
        assertFalse(Host.texts(mHome).contains("First"));
        assertTrue(mHost.runUntil(() -> banner() == null, InAppNotification.DISPLAY_LENGTH + 2000));
    }

    @Test
    public void chatPushFromANotificationWaitsForTheHomeScreenAndChat() throws Exception {
        Intent intent = new Intent(mHome, HomeActivity.class);
        intent.putExtra("pushMessage", push("Chat", "chat", "lanravo://chat?roomName=lobby%2F1&x=2"));
        int since = DeviceEventManagerModule.getRecentEvents().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(mHome, intent);
        LanravoModule.setHomeScreenMounted(true);
        mHost.run(200);
        assertNull(emitted(since, "ShowChatMenu"));

        LanravoModule.setChatClientConnected(true);
        mHost.run(200);
        ReadableMap chat = (ReadableMap) emitted(since, "ShowChatMenu").data;
        assertEquals("lobby%2F1", chat.getString("chatRoomName"));
    }

    @Test
    public void unfinishedGameNotificationIsScheduledAndCancelledByLaunch() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mHost.app.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        lanravoModule(mHome).scheduleUnfinishedGameNotification(600);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 600000) < 5000);

        alarms.fireAlarm(alarm);
        mHost.run(200);
        Notification reminder = shadowOf((NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertNotNull(reminder);

        lanravoModule(mHome).scheduleUnfinishedGameNotification(600);
        assertNotNull(alarms.peekNextScheduledAlarm());
        Lanravo.launch(mOpened.get(0));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void leavingTheAppShowsTheSyncNoticeAndComingBackTellsReact() throws Exception {
        // The game's icon as the device's package manager gives it (Robolectric's has none)
        shadowOf(mHost.app.getPackageManager()).setApplicationIcon(mHost.app.getPackageName(),
                mHost.app.getResources().getDrawable(R.drawable.avatar_placeholder));
        lanravoModule(mHome).setLocalNotificationListener("Match found", "Your opponent is waiting");
        NotificationManager manager = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mHome);
        for (Activity activity : mOpened) {
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        }
        assertTrue(ApplicationBackgroundMonitor.isActivityStopped());
        Notification notice = shadowOf(manager).getNotification(0);
        assertNotNull(notice);
        assertEquals("Match found", shadowOf(notice).getContentTitle());

        int since = DeviceEventManagerModule.getRecentEvents().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(mHome);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mHome);
        assertNotNull(emitted(since, "onResume"));
        assertFalse(ApplicationBackgroundMonitor.isActivityStopped());
    }
}
