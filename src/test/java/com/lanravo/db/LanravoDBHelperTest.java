/*
 * Stores a pending match and its two players through LanravoDBHelper, then reads them back with
 * MatchManager: new matches by category, results by quoted match id, and one row per id after a
 * second save. A second test shows AppUtils.checkAppCodeVersion keeping stored rows when the last
 * known version equals the SDK's and clearing matches and players when it differs. store() builds
 * the match from a React WritableMap, the form the JS side sends.
 */
package com.lanravo.db;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.Lanravo;
import com.lanravo.api.MatchManager;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.testing.Host;
import com.lanravo.util.AppUtils;
import com.lanravo.util.LanravoPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Matches and their players kept in "lanravo.db", read back with MatchManager's queries.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoDBHelperTest {

    @Rule
    public final Host mHost = new Host();
    private LanravoDBHelper mDb;

    @Before
    public void setUp() throws Exception {
        // The shared helper instance for the app; both tests write through it.
        mDb = LanravoDBHelper.getInstance(mHost.app);
    }

    @Test
    public void aStoredMatchAndItsPlayersComeBack() {
        Match match = store("m1");
        MatchManager matches = new MatchManager(mHost.app);

        Map<String, Match> unseen = matches.getNewMatches("PENDING");
        assertEquals(1, unseen.size());
        assertEquals("Weekly Cup", unseen.get("m1").getName());
        // The stored match is PENDING, so the COMPLETED query finds nothing.
        assertTrue(matches.getNewMatches("COMPLETED").isEmpty());

        List<String> results = new ArrayList<>();
        // getMyResults is given the id with its quotes already around it, 'm1'.
        for (Player player : matches.getMyResults("'m1'")) {
            results.add(player.getId() + " " + player.getOutcome() + " " + player.getMatchId());
        }
        // Players come back in insertion order, p1 then p2, each with its outcome and linked to
        // m1.
        assertEquals("[p1 WIN m1, p2 LOSS m1]", results.toString());
        // Both players are at the default position 0; each is found as itself
        assertEquals(1, matches.getMyResults("'m1'").indexOf(match.getPlayers().get(1)));

        // Seen once, a match is no longer new; stored again, it keeps one row
        match.setSeen();
        // Saving again after setSeen updates the existing row instead of adding one, which the
        // count below checks.
        mDb.save(match);
        assertTrue(matches.getNewMatches("PENDING").isEmpty());
        assertEquals(1, mDb.query(Match.class).where("id = ?", "m1").list().size());
    }

    @Test
    public void aNewSdkVersionClearsTheStoredMatches() {
        store("m1");
        // An activity is needed for the version check and for the preferences it reads.
        Activity activity = mHost.start(Activity.class, new Intent(mHost.app, Activity.class));
        LanravoPreferences prefs = LanravoPreferences.instance(activity);

        // The version a launch records (Lanravo.java:322) is the one the next launch compares
        prefs.setLastKnownVersionCode(Lanravo.SDKVersionShort());
        // Same version as the SDK's: the one stored match is kept.
        AppUtils.checkAppCodeVersion(activity);
        assertEquals(1, mDb.query(Match.class).list().size());

        // A version string different from the SDK's clears both the match and player tables.
        prefs.setLastKnownVersionCode("20.1.7.2");
        AppUtils.checkAppCodeVersion(activity);
        assertTrue(mDb.query(Match.class).list().isEmpty());
        assertTrue(mDb.query(Player.class).list().isEmpty());
    }

    /** Stores a pending match with two players, as the results screens keep them. */
    private Match store(String id) {
        WritableMap map = Arguments.createMap();
        map.putString("id", id);
        map.putString("name", "Weekly Cup");
        // Category PENDING is what getNewMatches("PENDING") finds.
        map.putString("category", "PENDING");
        map.putString("random_number_strategy", "DEFAULT");
        WritableArray players = Arguments.createArray();
        players.pushMap(player("p1", "WIN"));
        players.pushMap(player("p2", "LOSS"));
        map.putArray("players", players);

        Match match = Match.createFromReadableMap(map);
        mDb.save(match);
        // Players are saved on their own, each pointed at its match first, so the player rows
        // carry the match id that getMyResults reads.
        for (Player player : match.getPlayers()) {
            player.setMatch(match);
            mDb.save(player);
        }
        return match;
    }

    private static WritableMap player(String id, String outcome) {
        WritableMap player = Arguments.createMap();
        player.putString("id", id);
        player.putString("outcome", outcome);
        return player;
    }
}
