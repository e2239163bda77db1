/*
 * Robolectric tests that reach Help, the contact form, Replay beta and the debug menu from the
 * home screen, and check the screens along with what lands on the test server or in preferences.
 * home() plays through to the home screen. homeSideMenu first sets the server's replay beta flag,
 * then opens the drawer through the bridge module. waitForView and the runUntil polls, each capped
 * by WAIT, cover views and data that arrive after asynchronous loads. articles, items and pings
 * read the FAQ WebView's last loaded HTML, a spinner's entries and the logged TS pings.
 */
package com.lanravo.help;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.model.ReplaySettings;
import com.lanravo.react.LanravoModule;
import com.lanravo.testing.Host;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu's Help (FAQ and contact support), Replay beta and the debug menu, reached from
 * the example game's Play.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * WAIT is the upper bound, in ms, for every poll in these tests.
     */
    private static final long WAIT = 20000;

    @Rule
    public final Host mHost = new Host();
    private HomeActivity mHome;

    @Test
    public void faqShowsServerArticlesAndContactSendsTicket() throws Exception {
        // Replay beta is off, so the menu must hide its entry.
        homeSideMenu(false);
        mHome.findViewById(R.id.menu_help).performClick();

        // The FAQ views exist only after the navigation runs, so they are waited for.
        final Spinner topics = waitForView(R.id.skz_faq_spinner);
        final WebView body = mHome.findViewById(R.id.skz_faq_context_body);
        // The server's articles are loaded into the WebView as HTML data, which articles() reads
        // back.
        assertTrue(mHost.runUntil(() -> articles(body).contains("How do I play?"), WAIT));
        assertEquals(Arrays.asList("Getting Started", "Matches and Scores", "My Account"), items(topics));
        // Position 2 is "My Account"; selecting it loads that topic's articles.
        topics.setSelection(2);
        assertTrue(mHost.runUntil(() -> articles(body).contains("How do I save my account?"), WAIT));

        mHome.findViewById(R.id.skz_contact_custom_service).performClick();
        final Spinner subjects = waitForView(R.id.skz_contact_us_spinner);
        assertTrue(mHost.runUntil(() -> subjects.getAdapter() != null, WAIT));
        // Sending with no message shows the empty-message error text and posts no ticket.
        mHome.findViewById(R.id.skz_contact_us_send_button).performClick();
        mHost.run(500);
        assertTrue(Host.texts(mHome).contains(mHome.getString(R.string.skz_contact_us_empty_message_error)));
        assertTrue(mHost.server.getSupportTickets().isEmpty());

        // Subject index 1 reaches the server as "Payments", as the ticket check shows.
        subjects.setSelection(1);
        ((EditText) mHome.findViewById(R.id.match_id_text)).setText("m-7");
        ((EditText) mHome.findViewById(R.id.ticket_text)).setText("My score was not counted");
        // The short run lets the form take in the typed texts before Send is pressed.
        mHost.run(300);
        mHome.findViewById(R.id.skz_contact_us_send_button).performClick();
        // An AlertDialog appears after the send; by then the ticket is on the server.
        assertTrue(mHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, WAIT));
        JsonObject ticket = mHost.server.getSupportTickets().get(0);
        assertEquals("Payments", ticket.get("subject").getAsString());
        assertEquals("My score was not counted", ticket.get("message").getAsString());
        assertEquals("m-7", ticket.get("match_id").getAsString());
        // The ticket carries the id of the user stored in LanravoUserPreferences.
        assertEquals(LanravoUserPreferences.instance(mHome).getUser().getId(), ticket.get("user_id").getAsString());

        // OK leaves the form for Help again
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finding the FAQ spinner again shows that OK went back to Help.
        waitForView(R.id.skz_faq_spinner);
    }

    @Test
    public void replayBetaEditsAndSyncsSettings() throws Exception {
        // Replay beta is on, so its menu entry is visible.
        homeSideMenu(true);
        mHome.findViewById(R.id.menu_replay_beta).performClick();

        final TextView tsPing = waitForView(R.id.text_ts_ping);
        final TextView replayPing = mHome.findViewById(R.id.text_wowza_ping);
        // Both pings fill their texts asynchronously, so the test waits for both to be non-empty.
        assertTrue(mHost.runUntil(() -> tsPing.length() > 0 && replayPing.length() > 0, WAIT));
        EditText bitRate = mHome.findViewById(R.id.edit_bit_rate);
        // The form starts with a bit rate of 1000000.
        assertEquals("1000000", bitRate.getText().toString());
        bitRate.setText("800000");
        ((EditText) mHome.findViewById(R.id.edit_scale)).setText("0.75");
        mHome.findViewById(R.id.radio_always_on).performClick();
        mHome.findViewById(R.id.button_sync_settings).performClick();

        // Sync writes to LanravoPreferences: the bit rate as an int, the scale as the string
        // "0.75" and the recording mode as "alwaysOn".
        LanravoPreferences prefs = LanravoPreferences.instance(mHome);
        ReplaySettings settings = prefs.getReplaySettings();
        assertEquals(800000, settings.getBitRate());
        assertEquals("0.75", settings.getScale());
        assertEquals("alwaysOn", prefs.getReplayRecordingSetting());
        // The radio buttons exclude each other, so choosing always-on unchecks always-off.
        assertFalse(((RadioButton) mHome.findViewById(R.id.radio_always_off)).isChecked());
        // A cleared number is not synced (it used to throw)
        bitRate.setText("");
        mHome.findViewById(R.id.button_sync_settings).performClick();
        // The empty field is skipped, so the 800000 from the earlier sync stays.
        assertEquals(800000, prefs.getReplaySettings().getBitRate());

        // A screen opened over it and left within the 5 s: the pings run for the new view alone
        // (those of the view it had before ran on besides)
        mHome.navigateTo(new DebugMenuFragment());
        // The short run lets the debug menu attach before the log is cleared, so only pings from
        // after back are counted.
        mHost.run(200);
        ShadowLog.clear();
        mHome.onBackPressed();
        // Seven seconds after back, pings() must find exactly two started TS pings.
        mHost.run(7000);
        assertEquals(2, pings());

        // Another screen in its place stops the 5 s pings (they used to run on and crash)
        mHome.findViewById(R.id.menu_help).performClick();
        // No assertion follows: the test fails only if the pings throw during these 6 s, which is
        // longer than their 5 s period.
        mHost.run(6000);
    }

    @Test
    public void contactFromTheJsSideAndAfterSubjectsFailedToLoad() throws Exception {
        // Only the home screen is needed here, with no side menu.
        home();
        // A form for a match with nobody to report (its send used to throw)
        WritableNativeMap params = new WritableNativeMap();
        // The bridge takes the camelCase key "matchId"; the server ticket has it as "match_id".
        params.putString("matchId", "m-9");
        Host.module(mHome, LanravoModule.class).gotoDestination("ContactUs", null, params);
        final Spinner subjects = waitForView(R.id.skz_contact_us_spinner);
        assertTrue(mHost.runUntil(() -> subjects.getAdapter() != null, WAIT));
        ((EditText) mHome.findViewById(R.id.ticket_text)).setText("The match never started");
        mHome.findViewById(R.id.skz_contact_us_send_button).performClick();
        // No dialog is waited for here; the test polls until the server holds the single ticket.
        assertTrue(mHost.runUntil(() -> mHost.server.getSupportTickets().size() == 1, WAIT));
        assertEquals("m-9", mHost.server.getSupportTickets().get(0).get("match_id").getAsString());

        // The subjects fail to load, then the form is made again from its saved state, as after
        // a rotation (the missing subjects used to throw)
        mHost.server.stop();
        final ContactUsFragment failed = ContactUsFragment.newInstance();
        mHome.navigateTo(failed);
        assertTrue(mHost.runUntil(() -> failed.getView() != null, WAIT));
        // The 1 s run lets the failed load finish before the state is saved.
        mHost.run(1000);
        // The saved state of the failed form is given to a fresh instance before it is added, as a
        // recreate would do.
        Fragment.SavedState state = mHome.getSupportFragmentManager().saveFragmentInstanceState(failed);
        final ContactUsFragment restored = ContactUsFragment.newInstance();
        restored.setInitialSavedState(state);
        mHome.navigateTo(restored);
        assertTrue(mHost.runUntil(() -> restored.getView() != null, WAIT));
        // The restored form never got any subjects, so its spinner has no adapter.
        assertNull(((Spinner) restored.getView().findViewById(R.id.skz_contact_us_spinner)).getAdapter());
    }

    @Test
    public void debugTogglesChangeTheirPreferences() throws Exception {
        home();
        // Nothing in the SDK opens the debug menu; it is shown where the SDK's screens are hosted
        mHome.navigateTo(new DebugMenuFragment());
        TextView info = waitForView(R.id.debug_menu_text);
        // The debug text includes the stored user's username.
        assertTrue(info.getText().toString().contains(LanravoUserPreferences.instance(mHome).getUser().getUsername()));

        LanravoPreferences prefs = LanravoPreferences.instance();
        // Logging's starting value is read first, so the toggle is checked against it whatever it
        // was.
        boolean logging = prefs.getLoggingStatus();
        mHome.findViewById(R.id.debug_menu_toggle_logging).performClick();
        assertEquals(!logging, prefs.getLoggingStatus());
        ShadowLog.clear();
        // ContraUtils.log writes to the log only when logging is on, so the presence of the entry
        // must match the toggled value.
        ContraUtils.log("HelpTest", "i", "hidden");
        assertEquals(!logging, !ShadowLog.getLogsForTag("HelpTest").isEmpty());

        mHome.findViewById(R.id.debug_menu_toggle_yojimbo_logging).performClick();
        // A single click leaves Yojimbo logging on.
        assertTrue(prefs.getYojimboLoggingStatus());

        List<Integer> statuses = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each click steps the analytics status; five clicks give 1, 2, 3, then -1 and 0.
            mHome.findViewById(R.id.debug_menu_toggle_analytics).performClick();
            statuses.add(prefs.getSyncAnalyticsStatus());
        }
        assertEquals(Arrays.asList(1, 2, 3, -1, 0), statuses);

        mHome.findViewById(R.id.debug_menu_ok).performClick();
        // OK closes the menu, so its text view leaves the hierarchy.
        assertTrue(mHost.runUntil(() -> mHome.findViewById(R.id.debug_menu_text) == null, WAIT));
    }

    /** The example game's Play, through onboarding, to the home screen. */
    private void home() throws Exception {
        mHome = mHost.playToHome();
        mHost.run(1000);
    }

    /**
     * Home with the server's replay beta on or off, then the side menu opened as the JS side does
     * (Robolectric draws no frames, so one is stepped here); Replay beta is listed only when on.
     */
    private void homeSideMenu(boolean replayBeta) throws Exception {
        // The flag is set before home() so the value is in place when the home screen starts.
        mHost.server.setReplayBetaEnabled(replayBeta);
        home();
        // The drawer is opened through the bridge module, as the JS side opens it.
        Host.module(mHome, LanravoModule.class).toggleSideMenuDrawer("open");
        mHost.run(500);
        DrawerLayout drawer = mHome.findViewById(R.id.drawer_layout);
        drawer.computeScroll();
        mHost.run(300);
        // The drawer opens at the END edge.
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.END));
        assertEquals(replayBeta ? View.VISIBLE : View.GONE, mHome.findViewById(R.id.menu_replay_beta).getVisibility());
    }

    private <T extends View> T waitForView(final int id) throws Exception {
        // Polls until the view exists, then looks it up again to return it.
        assertTrue(mHost.runUntil(() -> mHome.findViewById(id) != null, WAIT));
        return mHome.findViewById(id);
    }

    /** The TS pings Replay beta started since the log was cleared. */
    private static int pings() {
        int pings = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Replay Beta")) {
            // Only messages under the "Replay Beta" tag that contain "ping TS started" are
            // counted.
            if (item.msg.contains("ping TS started")) {
                pings++;
            }
        }
        return pings;
    }

    private static String articles(WebView body) {
        // The shadow has no load data until the WebView gets some, so an empty string keeps
        // contains() false while polling.
        return shadowOf(body).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(body).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // The cast assumes that the spinner's adapter holds strings.
            items.add((String) spinner.getAdapter().getItem(i));
        }
        return items;
    }
}
