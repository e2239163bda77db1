/*
 * Robolectric tests of Home's end-edge drawer menu: what the chat, help, account and exit items
 * do, and how the trophy and help badges show stored counts. Each test gets Home from the Host
 * rule. It opens the drawer through the module's gotoDestination or clicks item views, then checks
 * the drawer state, the content fragment, the back stack and the JS events sent since a marked
 * event. Each drawer open or close is followed by settle, because the drawer's state is read only
 * after its slide has been drawn through.
 */
package com.lanravo.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.modules.core.DeviceEventManagerModule.Event;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.react.LanravoModule;
import com.lanravo.testing.Host;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.lanravo.testing.Host.content;
import static com.lanravo.testing.Host.lastEvent;
import static com.lanravo.testing.Host.module;
import static com.lanravo.testing.Host.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: the side menu (MenuDrawerFragment) at the end edge of Home.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * Gives each test the app, the test server and the helpers that start activities and let
     * scheduled work run.
     */
    @Rule
    public final Host mHost = new Host();

    @Test
    public void chatHelpAccountAndExitDoWhatTheyName() throws Exception {
        HomeActivity home = mHost.playToHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opens the drawer the way JS does: the "SideMenu" destination with no further arguments.
        module(home, LanravoModule.class).gotoDestination("SideMenu", null, null);
        settle(home);
        assertTrue(drawer.isDrawerOpen(Gravity.END));

        // The stand-in's settings enable player chat
        View chat = home.findViewById(R.id.menu_chat);
        assertEquals(View.VISIBLE, chat.getVisibility());
        // Marks the newest event so that sent(mark) returns only events sent after it, leaving
        // earlier Home traffic out of the check.
        Event mark = lastEvent();
        chat.performClick();
        settle(home);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertTrue(sent(mark).contains("DisplayOTAFromSideMenu {otaEvent=LaunchChatLobby}"));
        // Reopens the drawer, which the chat click closed, before the next item is clicked.
        module(home, LanravoModule.class).gotoDestination("SideMenu", null, null);
        settle(home);

        home.findViewById(R.id.menu_help).performClick();
        settle(home);
        assertTrue(content(home) instanceof HelpFragment);
        assertFalse(drawer.isDrawerOpen(Gravity.END));

        // Each item replaces the last: the back stack holds only the newest
        home.findViewById(R.id.menu_account).performClick();
        // Lets 200 ms of scheduled work run so the account fragment's transaction is done before
        // content is read.
        mHost.run(200);
        assertTrue(content(home) instanceof MyAccountFragment);
        // Help and then account were opened, yet there is one entry, so the second click replaced
        // the first entry rather than adding to it.
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());

        // A new mark keeps the chat event out of the exit check.
        mark = lastEvent();
        home.findViewById(R.id.menu_exit).performClick();
        mHost.run(400);
        List<String> sent = sent(mark);
        // Each string is an event name, a space, then its data as sent() renders it; exit must
        // send both events and finish Home.
        assertTrue(sent.contains("DisconnectChat "));
        assertTrue(sent.contains("CancelMatchmaking null"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void badgesFollowTheCountsAndCapAtNine() throws Exception {
        HomeActivity home = mHost.startHome();
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(mHost.app);
        // 12 is over the cap of nine, so the trophy badge reads "9+". 3 is under it and is shown
        // as is.
        prefs.setUnclaimedTrophies(12);
        prefs.setUnreadSupportMessages(3);
        // Lets Home pick up the changed preferences before the badges are read.
        mHost.run(200);

        TextView trophies = home.findViewById(R.id.achievements_badge_text);
        TextView help = home.findViewById(R.id.help_badge_text);
        assertEquals(View.VISIBLE, trophies.getVisibility());
        assertEquals("9+", trophies.getText().toString());
        assertEquals("3", help.getText().toString());

        prefs.setUnreadSupportMessages(0);
        mHost.run(200);
        // A zero count hides the help badge as INVISIBLE, not GONE, so the exact value is pinned.
        assertEquals(View.INVISIBLE, help.getVisibility());
    }

    /** Draws the window a few times, which lets the drawer's slide settle. */
    private void settle(Activity activity) throws Exception {
        // The 320x480 bitmap is only a drawing target. 20 rounds of 30 ms give the drawer about
        // 600 ms of run time.
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            mHost.run(30);
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }
}
