/*
 * Tests that deep-link intents become bridge events for the JS side. The first test shows that a
 * link carried by the game's Play intent is held until the home screen is marked mounted and
 * processDeepLinkIntent is called. It then checks that the link closes open modals, pops to home
 * and switches to the store tab, in that order. The second test hands URLs straight to
 * DeepLinkHelper and checks the promo, tournament and chat events they produce, including a
 * missing slash, a lone percent sign and a template id that is not a number.
 */
package com.lanravo.home;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.Event;
import com.lanravo.activity.HomeActivity;
import com.lanravo.react.LanravoModule;
import com.lanravo.testing.Host;
import com.lanravo.util.deeplink.DeepLinkHelper;

import org.example.game.GameActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.lanravo.testing.Host.event;
import static com.lanravo.testing.Host.lastEvent;
import static com.lanravo.testing.Host.module;
import static com.lanravo.testing.Host.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 25: a link that opens the game reaches DeepLinkHelper once the home screen is mounted.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Rule
    public final Host mHost = new Host();

    @Test
    public void linkWaitsForTheMountedHomeScreen() throws Exception {
        // A returning player: onboarded once, back in the game
        mHost.playToHome().finish();
        // The mark is taken after the first home screen closed, so only events from the second
        // start are checked.
        Event mark = lastEvent();
        // The link's "link" parameter names showStore and targets GameActivity, as Play would be
        // opened from a link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.example/open?link=showStore"), mHost.app, GameActivity.class);
        mHost.pressPlay(link);
        HomeActivity home = mHost.toHome();
        mHost.run(300);
        // Three hundred ms after reaching home, nothing has closed modals yet, because the home
        // screen is not marked mounted.
        assertFalse(sent(mark).contains("closeOpenModals null"));

        LanravoModule js = module(home, LanravoModule.class);
        js.setHomeScreenMounted(true);
        js.processDeepLinkIntent();
        mHost.run(300);
        List<String> sent = sent(mark);
        // The next two events are checked relative to closeOpenModals, so their order right after
        // it matters.
        int closed = sent.indexOf("closeOpenModals null");
        assertTrue(closed >= 0);
        assertEquals(Arrays.asList("popToHome null", "switchToTab STORE"), sent.subList(closed + 1, closed + 3));
    }

    @Test
    public void promoTournamentAndChatLinksBecomeTheirEvents() throws Exception {
        HomeActivity home = mHost.startHome();
        // Marking the screen mounted first lets each open() below be handled at once.
        module(home, LanravoModule.class).setHomeScreenMounted(true);
        Event mark = lastEvent();

        open("https://play.example/?link=redeemPromoCode/?code=SPRING5");
        // The text decodes "+" to a space and "%21" to "!", giving "Win big!"; the template id 12
        // becomes the int id.
        open("https://play.example/?link=tournament/?templateId=12&text=Win+big%21");
        open("https://play.example/?link=chat?roomName=lobby");

        assertTrue(sent(mark).contains("redeemPromoCode SPRING5"));
        ReadableMap tournament = (ReadableMap) event(mark, "HighlightTournamentFromDeepLink").data;
        assertEquals(12, tournament.getInt("id"));
        assertEquals("Win big!", tournament.getString("text"));
        assertEquals("lobby", ((ReadableMap) event(mark, "ShowChatMenu").data).getString("chatRoomName"));

        // No slash before the template id, and a plain percent sign kept as typed
        mark = lastEvent();
        open("https://play.example/?link=tournament?templateId=13&text=100%");
        tournament = (ReadableMap) event(mark, "HighlightTournamentFromDeepLink").data;
        assertEquals(13, tournament.getInt("id"));
        assertEquals("100%", tournament.getString("text"));
        // A template id that is no number highlights nothing
        mark = lastEvent();
        open("https://play.example/?link=tournament/?templateId=next&text=Hi");
        // event returns null when no event of that name follows the mark.
        assertNull(event(mark, "HighlightTournamentFromDeepLink"));
    }

    private void open(String url) throws Exception {
        // The static helper gets a bare VIEW intent; the 100 ms run lets the events it posts go
        // out.
        DeepLinkHelper.processDeepLinkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        mHost.run(100);
    }
}
