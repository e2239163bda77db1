/*
 * Robolectric tests that open home-screen destinations the way the JS bridge module and the side
 * menu open them, then check what the opened screen shows or which bridge event follows. Each test
 * starts from a home screen reached through the Host rule, and setUp fetches the bridge module
 * once for it. seedLeague fills the Host's test server with three more players, so the leaderboard
 * and profile screens have others to show. Each extra player signs up, gets a password-grant token
 * and PATCHes finished match scores over HTTP. rows, texts and opened read the screens back, and a
 * mark taken from Host's event log before an action limits the check to the events that the action
 * sent.
 */
package com.lanravo.fragment;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.leaderboard.LeaderboardViewHolder;
import com.lanravo.leaderboard.SinglePlayerItem;
import com.lanravo.model.Leaderboard;
import com.lanravo.react.LanravoModule;
import com.lanravo.testing.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static com.lanravo.testing.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 19 and 20: the leaderboard, its winners dialog, a player's profile and the other home
 * destinations, opened as the JS side (LanravoModule) and the side menu open them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDestinationsTest {

    /**
     * Host is a JUnit rule, so each test gets its own; its server and event log are what every
     * helper below reads and writes.
     */
    @Rule
    public final Host mHost = new Host();
    private HomeActivity mHome;
    private LanravoModule mJs;

    @Before
    public void setUp() throws Exception {
        // playToHome returns the HomeActivity reached from the game's Play; the 500 ms run gives
        // the home screen time to start before the module is looked up.
        mHome = mHost.playToHome();
        mHost.run(500);
        mJs = Host.module(mHome, LanravoModule.class);
    }

    @Test
    public void leaderboardRowsShowPlaceNameAndPrize() throws Exception {
        // openLeagues returns only once at least one row is laid out, so rows() and row() below
        // see bound rows.
        LeaderboardFragment leagues = openLeagues();
        // Alone in the league: the prize places nobody holds are open, and an open row opens nothing
        assertEquals(Arrays.asList("1 player1000 100", "2 OPEN 50", "3 OPEN 25"), rows(leagues));
        // Events after this mark can only come from the taps that follow; eventsAfter(mark) then
        // counts just those.
        DeviceEventManagerModule.Event mark = Host.lastEvent();
        row(leagues, 1).performClick();
        // Nor does a row tapped before it is bound, or bound to a player without a user id
        LeaderboardViewHolder holder = SinglePlayerItem.getViewHolder(new Gson().fromJson("{\"type\":\"Z\"}", Leaderboard.class),
                LayoutInflater.from(mHome).inflate(R.layout.leaderboard_item_single, null));
        // This tap comes before any bind, so the holder has no player to report.
        holder.itemView.performClick();
        // The bound player has a place and a name but no user_id, so this tap has no id to send
        // either.
        holder.bind(new SinglePlayerItem().setPlayer(new Gson().fromJson("{\"place\":5,\"name\":\"Dee\"}", Leaderboard.Player.class)),
                "1", R.string.skz_leader_winnings_cash_fmt, new ArrayList<>());
        holder.itemView.performClick();
        // Zero events means that none of the three taps reached the JS side.
        assertEquals(0, Host.eventsAfter(mark).size());

        // After seeding, Ada has 3 wins, Bo 2 and Cy 1, so they take places 1 to 3 ahead of the
        // test user.
        String ada = seedLeague();
        leagues.reloadHomeLeaderboard();
        // The reload is asynchronous, so the rows are polled for up to 10 s until all four are
        // laid out.
        assertTrue(mHost.runUntil(() -> rows(leagues).size() == 4, 10000));
        // The prizes stay with places 1 to 3, and place 4 shows the "No prize" text instead of an
        // amount.
        assertEquals(Arrays.asList("1 Ada 100", "2 Bo 50", "3 Cy 25", "4 player1000 No prize"), rows(leagues));

        // A tap on a player's row asks the JS side to show that player
        row(leagues, 0).performClick();
        // The last event after the tap is the one that the tap sent.
        DeviceEventManagerModule.Event event = Host.lastEvent();
        assertEquals("ShowPlayerDetails", event.name);
        // The id sent is the string that createUser returned for Ada.
        assertEquals(ada, ((WritableNativeMap) event.data).getString("user_id"));
        assertEquals("Ada", ((WritableNativeMap) event.data).getString("username"));
    }

    @Test
    public void finishedLeaderboardShowsWinnersAndOwnRowOnce() throws Exception {
        // Seeding comes first so that the finished league has three winners to announce.
        seedLeague();
        // With the league end set to 0 on the server, the fragment opens the winners dialog, as
        // the poll below shows.
        mHost.server.setLeagueEnd(0);
        LeaderboardFragment leagues = openLeagues();
        // winners() counts only an added dialog, so the poll waits until it is actually shown.
        assertTrue(mHost.runUntil(() -> winners() != null, 10000));

        View dialog = winners().getView();
        assertEquals("Z League Results", text(dialog, R.id.skz_leader_winners_title));
        assertEquals("Ada Bo Cy", text(dialog, R.id.skz_leader_winner_1_name) + " "
                + text(dialog, R.id.skz_leader_winner_2_name) + " " + text(dialog, R.id.skz_leader_winner_3_name));
        assertEquals("Z 100", text(dialog, R.id.skz_leader_winner_1_prize));
        // The test user is 4th, so the panel for a player outside the top three is shown with the
        // rank "4TH".
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.skz_leader_user_not_top_three).getVisibility());
        assertEquals("4TH", text(dialog, R.id.skz_leaderboard_winner_rank));
        assertEquals("player1000", text(dialog, R.id.skz_leader_winner_user_name));

        // Done closes it and reloads the league; the finished league is not announced again
        dialog.findViewById(R.id.skz_leader_winners_done).performClick();
        // The 2 s run lets the dismissal and the reload it starts finish before the checks.
        mHost.run(2000);
        assertNull(winners());
        // The second reload gets the same finished league, yet no dialog comes back, and the list
        // still has its four rows.
        leagues.reloadHomeLeaderboard();
        mHost.run(2000);
        assertNull(winners());
        assertEquals(4, rows(leagues).size());
    }

    @Test
    public void profileOpensForUserId() throws Exception {
        String ada = seedLeague();
        WritableNativeMap params = new WritableNativeMap();
        // The id is passed as a string first; the number form is tried further down.
        params.putString("user_id", ada);
        // Profile is opened with a null frame and the params map that holds the user_id.
        mJs.gotoDestination("Profile", null, params);
        assertTrue(mHost.runUntil(() -> texts(ProfileFragment.class).contains("Ada"), 10000));
        // Another player's profile can be reported (ContactUsFragment.newInstance(UserProfile))
        mHome.findViewById(R.id.profile_report_button).performClick();
        // The report button opens the contact form with the "Report Abuse" text.
        assertTrue(opened(ContactUsFragment.class, "Report Abuse"));
        mHome.onBackPressed();

        // The JS side may give the id as a number; without one the profile is the user's own
        params.putInt("user_id", Integer.parseInt(ada));
        // putInt replaces the string under the same key; parseInt works because createUser
        // returned a numeric id here.
        mJs.gotoDestination("Profile", null, params);
        assertTrue(mHost.runUntil(() -> texts(ProfileFragment.class).contains("Ada"), 10000));
        // Null params open the user's own profile, which shows player1000.
        mJs.gotoDestination("Profile", null, null);
        assertTrue(mHost.runUntil(() -> texts(ProfileFragment.class).contains("player1000"), 10000));
        // The own profile shows no "Report player" text.
        assertFalse(texts(ProfileFragment.class).contains("Report player"));
    }

    @Test
    public void otherDestinationsOpen() throws Exception {
        // Seeding is needed so that Ada exists for the player-specific Trophies call.
        String ada = seedLeague();
        mJs.gotoDestination("Friends", null, null);
        assertTrue(opened(FriendsFragment.class, "Invite friends"));
        mJs.gotoDestination("Trophies", null, null);
        // Without params, Trophies opens TrophyHomeFragment for the own user; with a user_id it
        // opens GeneralTrophiesFragment for that player.
        assertTrue(opened(TrophyHomeFragment.class, "player1000"));
        WritableNativeMap player = new WritableNativeMap();
        player.putString("user_id", ada);
        mJs.gotoDestination("Trophies", null, player);
        assertTrue(opened(GeneralTrophiesFragment.class, "Ada"));
        mJs.gotoDestination("EditProfile", null, null);
        // EditProfile opens the avatar picker, which shows the own username.
        assertTrue(opened(PickAvatarFragment.class, "player1000"));
        mJs.gotoDestination("PurchaseTaunt", null, null);
        assertTrue(opened(ShoutoutsFragment.class, "Shout-outs"));

        // The badge count under MenuDrawerFragment.TROPHIES is passed through to the achievements
        // screen; 2 here shows as "Unclaimed trophies: 2".
        HashMap<String, Integer> badges = new HashMap<>();
        badges.put(MenuDrawerFragment.TROPHIES, 2);
        mHome.onNavItemSelected(R.id.menu_achievements, badges);
        assertTrue(opened(AchievementsFragment.class, "Unclaimed trophies: 2"));
        mHome.onNavItemSelected(R.id.menu_friends, badges);
        assertTrue(opened(FriendsFragment.class, "Invite friends"));

        WritableNativeMap match = new WritableNativeMap();
        match.putString("id", "m1");
        match.putString("name", "Weekly Cup");
        match.putString("random_number_strategy", "MERSENNE");
        WritableNativeArray players = new WritableNativeArray();
        // The Trophies params map is reused, so this replay player still carries Ada's user_id
        // next to the name and score.
        player.putString("name", "Ada");
        player.putDouble("score", 120);
        players.pushMap(player);
        match.putArray("players", players);
        // gotoReplay gets the match map and two nulls; the screen shows the match name.
        mJs.gotoReplay(match, null, null);
        assertTrue(opened(WatchReplayFragment.class, "Weekly Cup"));
        // The score, given as the double 120, shows as "120".
        assertTrue(texts(WatchReplayFragment.class).containsAll(Arrays.asList("Ada", "120")));

        WritableNativeMap promo = new WritableNativeMap();
        promo.putString("title", "Welcome gift");
        promo.putDouble("z_amount", 500);
        mJs.showPromoCodeGrantedCongrats(promo);
        // The congrats dialog is found by its "claimed" tag, polled for up to 5 s.
        assertTrue(mHost.runUntil(() -> mHome.getSupportFragmentManager().findFragmentByTag("claimed") != null, 5000));
        Dialog claimed = ((DialogFragment) mHome.getSupportFragmentManager().findFragmentByTag("claimed")).getDialog();
        // A DialogFragment draws in its own window, so its texts are read from the dialog's decor
        // view, not from the activity.
        List<String> texts = Host.texts(claimed.getWindow().getDecorView());
        // texts.toString() is the failure message, so a failed check lists every text that was
        // found.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Welcome gift", "500 Z")));
    }

    // region Helpers

    private LeaderboardFragment openLeagues() throws Exception {
        // The frame puts the league list at the origin, 320 by 480.
        WritableNativeMap frame = new WritableNativeMap();
        frame.putDouble("x", 0);
        frame.putDouble("y", 0);
        frame.putDouble("width", 320);
        frame.putDouble("height", 480);
        mJs.gotoDestination("Leagues", frame, null);
        assertTrue(mHost.runUntil(() -> {
            // The fragment is looked up by its "LEAGUES" tag; the poll also needs at least one
            // row, since the rows load after the fragment is added.
            LeaderboardFragment leagues = (LeaderboardFragment) mHome.getSupportFragmentManager().findFragmentByTag("LEAGUES");
            return leagues != null && !rows(leagues).isEmpty();
        }, 10000));
        // The lambda's local is out of scope here, so the fragment is looked up again by its tag.
        return (LeaderboardFragment) mHome.getSupportFragmentManager().findFragmentByTag("LEAGUES");
    }

    /** Each row as "place name prize"; the top three show their place as the badge's level. */
    private static List<String> rows(LeaderboardFragment leagues) {
        // Only laid-out children are read, so rows outside the RecyclerView's visible area are not
        // in the list.
        RecyclerView list = leagues.getView().findViewById(R.id.leaderboard_recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView badge = row.findViewById(R.id.skz_leader_rank_badge);
            // A visible badge's drawable level gives the place, as in "1 Ada 100"; otherwise the
            // rank text is used.
            String place = badge.getVisibility() == View.VISIBLE
                    ? String.valueOf(badge.getDrawable().getLevel()) : text(row, R.id.skz_leader_rank_text);
            rows.add(place + " " + text(row, R.id.skz_leader_name) + " " + text(row, R.id.skz_leader_winnings));
        }
        return rows;
    }

    private static View row(LeaderboardFragment leagues, int position) {
        // The position is a child index among laid-out rows, not an adapter position.
        return ((RecyclerView) leagues.getView().findViewById(R.id.leaderboard_recycler)).getChildAt(position);
    }

    private Fragment winners() {
        Fragment dialog = mHome.getSupportFragmentManager().findFragmentByTag("leaderboard_winners");
        // A fragment still found by its tag but no longer added counts as closed, so winners()
        // returns null for it.
        return dialog != null && dialog.isAdded() ? dialog : null;
    }

    private boolean opened(Class<? extends Fragment> type, String text) throws Exception {
        // Polls for up to 10 s until the top fragment is of the given type and shows the text.
        return mHost.runUntil(() -> texts(type).contains(text), 10000);
    }

    /** The texts of the fragment on top of the home screen, when it is of the given type. */
    private List<String> texts(Class<? extends Fragment> type) {
        Fragment top = Host.content(mHome);
        // An empty list, instead of null, keeps contains() false while the wrong screen or no view
        // is on top, so the polls go on.
        return top != null && top.getClass() == type && top.getView() != null ? Host.texts(top.getView()) : new ArrayList<>();
    }

    /** Three more players win matches on the server: Ada 3, Bo 2 and Cy 1; returns Ada's id. */
    private String seedLeague() throws Exception {
        // The win counts 3, 2 and 1 fix the order Ada, Bo, Cy on the leaderboard.
        String ada = player("Ada", 3);
        player("Bo", 2);
        player("Cy", 1);
        return ada;
    }

    /** A player who signs up and wins the given number of one-player matches. */
    private String player(String name, int wins) throws Exception {
        // The same password "secret1" is used for sign-up and for the token request below.
        String id = mHost.createUser(name, "secret1");
        OkHttpClient http = new OkHttpClient();
        String url = mHost.server.url();
        // The password grant is sent with the game's Authorization header; the access_token from
        // the JSON reply becomes the Bearer token for the score calls.
        JsonObject grant = call(http, new Request.Builder().url(url + "/oauth/token").header("Authorization", Host.GAME_AUTHORIZATION)
                .post(new FormBody.Builder().add("grant_type", "password").add("username", name)
                        .add("password", "secret1").build()).build());
        // Each win is its own match and player id, name plus index, so Ada's wins are Ada0, Ada1
        // and Ada2, each PATCHed FINISHED with score 10.
        for (int i = 0; i < wins; i++) {
            call(http, new Request.Builder()
                    .url(url + "/v1/users/" + id + "/matches/" + name + i + "/players/" + name + i + "/score")
                    .header("Authorization", "Bearer " + grant.get("access_token").getAsString())
                    .patch(RequestBody.create(MediaType.parse("application/json"), "{\"state\":\"FINISHED\",\"score\":10}")).build());
        }
        return id;
    }

    private static JsonObject call(OkHttpClient http, Request request) throws Exception {
        // try-with-resources closes the response; the body must be a JSON object, or
        // getAsJsonObject throws.
        try (okhttp3.Response response = http.newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }

    // endregion
}
