/*
 * Tests push and local notifications on the home screen, which each test reaches by pressing Play
 * in the example game. Push messages are posted on PushRoutingService's bus or delivered as a new
 * intent, and the tests check the banner text, the queueing and timeouts of banners, and the React
 * events a tap or chat state sends. Events are checked by taking lastEvent() as a mark before an
 * action and searching only the events after it. Other tests cover the unfinished-game alarm and
 * the sync notice shown when every activity stops. The Host rule resets the SDK's statics and
 * clears the push bus before each test, so banners from earlier tests don't linger.
 */
package com.lanravo.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.Event;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.react.LanravoModule;
import com.lanravo.testing.Host;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.LanravoPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import androidx.test.platform.app.InstrumentationRegistry;

import static com.lanravo.testing.Host.event;
import static com.lanravo.testing.Host.lastEvent;
import static com.lanravo.testing.Host.module;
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

    @Rule
    public final Host mHost = new Host();
    private HomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        // playToHome returns only once React is up, so Host.module lookups in the tests find a
        // React context.
        mHome = mHost.playToHome();
    }

    /**
     * Returns the banner fragment that is added and not being removed, or null once it has gone.
     */
    private InAppNotification banner() {
        return Host.shown(mHome, InAppNotification.class);
    }

    /**
     * The message body is the title plus " message", so the screen shows two separate texts, for
     * example "Spring promo" and "Spring promo message".
     */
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
        // The server keys its push tokens by user id, so the id is read from the preferences
        // before registering.
        final String userId = LanravoPreferences.instance(mHome).getCurrentUserId();
        Lanravo.registerPushToken(mHome, "game-token-1");
        // Registration goes over the network threads, so the test polls the server for up to 10 s.
        assertTrue(mHost.runUntil(() -> "game-token-1".equals(mHost.server.getPushTokens().get(userId)), 10000));
    }

    @Test
    public void pushMessageShowsBannerAndItsTapOpensTheDestination() throws Exception {
        PushRoutingService.PUSH_MESSAGE_BUS.post(push("Spring promo", "promo", "lanravo://promo?code=SPRING"));
        assertTrue(mHost.runUntil(() -> Host.texts(mHome).contains("Spring promo message"), 5000));
        assertTrue(Host.texts(mHome).contains("Spring promo"));

        // The mark is taken before the tap so that only events caused by the tap are searched.
        Event mark = lastEvent();
        banner().getView().performClick();
        mHost.run(200);
        // The code query parameter of the deep link, here SPRING, becomes the data of the
        // redeemPromoCode event.
        assertEquals("SPRING", event(mark, "redeemPromoCode").data);
        assertNull(banner());
    }

    @Test
    public void bannersComeOneAtATimeAndLeaveOnTheirOwn() throws Exception {
        PushRoutingService.PUSH_MESSAGE_BUS.post(push("First", "store", "lanravo://store"));
        PushRoutingService.PUSH_MESSAGE_BUS.post(push("Second", "store", "lanravo://store"));
        assertTrue(mHost.runUntil(() -> Host.texts(mHome).contains("First"), 5000));
        // The second banner waits while the first is up.
        assertFalse(Host.texts(mHome).contains("Second"));
        // The second appears within DISPLAY_INTERVAL, padded by 2 s for looper timing, and
        // replaces the first.
        assertTrue(mHost.runUntil(() -> Host.texts(mHome).contains("Second"), InAppNotification.DISPLAY_INTERVAL + 2000));
        assertFalse(Host.texts(mHome).contains("First"));
        // With no more messages queued, the last banner leaves by itself within DISPLAY_LENGTH
        // plus 2 s.
        assertTrue(mHost.runUntil(() -> banner() == null, InAppNotification.DISPLAY_LENGTH + 2000));
    }

    @Test
    public void chatPushFromANotificationWaitsForTheHomeScreenAndChat() throws Exception {
        Intent intent = new Intent(mHome, HomeActivity.class);
        // The room name stays percent-encoded as lobby%2F1 in the event, and the trailing &x=2 is
        // not part of it.
        intent.putExtra("pushMessage", push("Chat", "chat", "lanravo://chat?roomName=lobby%2F1&x=2"));
        Event mark = lastEvent();
        // Delivered the way a tapped system notification reaches an already running Home.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(mHome, intent);
        LanravoModule.setHomeScreenMounted(true);
        mHost.run(200);
        // Home is mounted but the chat client is not connected, so no ShowChatMenu event is sent
        // yet.
        assertNull(event(mark, "ShowChatMenu"));

        // Connecting the chat client releases the held push, and ShowChatMenu now carries the room
        // name.
        LanravoModule.setChatClientConnected(true);
        mHost.run(200);
        ReadableMap chat = (ReadableMap) event(mark, "ShowChatMenu").data;
        assertEquals("lobby%2F1", chat.getString("chatRoomName"));
    }

    @Test
    public void pushWithAnEmptyRoomNameShowsWhileAChatRoomIsOpen() throws Exception {
        // The test expects the empty-room push to show as a banner even though a chat room is
        // open.
        LanravoModule.setCurrentChatRoomName("lobby%2F1");
        try {
            PushRoutingService.PUSH_MESSAGE_BUS.post(push("Empty room", "chat", "lanravo://chat?roomName="));
            assertTrue(mHost.runUntil(() -> Host.texts(mHome).contains("Empty room"), 5000));
        } finally {
            // Clears the room name in finally so it doesn't carry into later tests when the
            // assertion fails.
            LanravoModule.setCurrentChatRoomName("");
        }
    }

    @Test
    public void unfinishedGameNotificationIsScheduledAndCancelledByLaunch() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mHost.app.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        // The delay is given in seconds: 600 gives a trigger 600000 ms after now, checked within 5
        // s to allow for the time the call takes.
        module(mHome, LanravoModule.class).scheduleUnfinishedGameNotification(600);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 600000) < 5000);

        alarms.fireAlarm(alarm);
        mHost.run(200);
        // Firing the alarm posts the reminder under notification id 7.
        Notification reminder = shadowOf((NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertNotNull(reminder);

        // Scheduled again so the test can show that launching the SDK from the game, the first
        // started activity, cancels the pending alarm.
        module(mHome, LanravoModule.class).scheduleUnfinishedGameNotification(600);
        assertNotNull(alarms.peekNextScheduledAlarm());
        Lanravo.launch(mHost.started().get(0));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void leavingTheAppShowsTheSyncNoticeAndComingBackTellsReact() throws Exception {
        // The game's icon as the device's package manager gives it (Robolectric's has none)
        shadowOf(mHost.app.getPackageManager()).setApplicationIcon(mHost.app.getPackageName(),
                mHost.app.getResources().getDrawable(R.drawable.avatar_placeholder));
        // Sets the title and body of the notice that is posted when the app goes to the
        // background.
        module(mHome, LanravoModule.class).setLocalNotificationListener("Match found", "Your opponent is waiting");
        NotificationManager manager = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted while the app is in front.
        assertEquals(0, shadowOf(manager).size());
        // A dialog-like screen covers Home and goes, pausing it without stopping it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mHome);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mHome);

        // Only a pause followed by stopping every started activity counts as leaving the app, and
        // the notice is then posted under id 0.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mHome);
        for (Activity activity : mHost.started()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        }
        assertTrue(ApplicationBackgroundMonitor.isActivityStopped());
        Notification notice = shadowOf(manager).getNotification(0);
        assertNotNull(notice);
        assertEquals("Match found", shadowOf(notice).getContentTitle());

        // Coming back must start and resume Home; the resume sends an onResume event to React and
        // clears the stopped flag.
        Event mark = lastEvent();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(mHome);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mHome);
        assertNotNull(event(mark, "onResume"));
        assertFalse(ApplicationBackgroundMonitor.isActivityStopped());
    }

    @Test
    public void localNotificationTakesAnAdaptiveAppIcon() throws Exception {
        Drawable layer = mHost.app.getResources().getDrawable(R.drawable.avatar_placeholder);
        // An adaptive icon with the same layer as foreground and background, the icon type the
        // local notification must turn into a usable notification icon.
        shadowOf(mHost.app.getPackageManager()).setApplicationIcon(mHost.app.getPackageName(), new AdaptiveIconDrawable(layer, layer));
        mHome.sendLocalNotification("Match found", "Your opponent is waiting");
        NotificationManager manager = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Match found", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
    }
}
