package com.lanravo.match;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.lanravo.activity.HomeActivity;
import com.lanravo.model.User;
import com.lanravo.testing.Host;
import com.lanravo.testing.Lobby;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Before;
import org.junit.Rule;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the example game to Home against the stand-in server, then starts matches from the JS
 * lobby and follows the activities the SDK starts.
 */
abstract class MatchRun {

    private static final AtomicInteger sNextMatch = new AtomicInteger(8100);

    @Rule
    public final Host mHost = new Host();
    HomeActivity mHome;
    User mUser;

    @Before
    public void toHome() throws Exception {
        mHome = mHost.playToHome();
        mUser = LanravoUserPreferences.instance(mHost.app).getUser();
    }

    /** A new match id, unique in this JVM (events are kept process-wide). */
    static String newMatchId() {
        return String.valueOf(sNextMatch.incrementAndGet());
    }

    WritableMap match(String matchId) {
        return Lobby.match(matchId, "501", mUser);
    }

    /** The JS lobby hands the match to the game. */
    void join(WritableMap tournament, WritableMap match) throws Exception {
        Lobby.join(mHost, mHome, tournament, match);
    }

    /** The server's view of the current user's player in a match, or null. */
    JsonObject serverPlayer(String matchId) {
        JsonObject match = mHost.server.getMatch(matchId);
        return match == null ? null : match.getAsJsonArray("players").get(0).getAsJsonObject();
    }

    /** The payload of the DisplayMatchResults event of a match, or null before it was emitted. */
    static String results(String matchId) {
        for (DeviceEventManagerModule.Event event : DeviceEventManagerModule.getRecentEvents()) {
            if ("DisplayMatchResults".equals(event.name) && String.valueOf(event.data).contains("\"id\":\"" + matchId + "\"")) {
                return String.valueOf(event.data);
            }
        }
        return null;
    }
}
