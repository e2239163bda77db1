/*
 * Drives a synchronous tournament match in the example game from joining to reporting a score. The
 * first test registers a delegate on the sync bridge and checks that data sent through the bridge
 * comes back in order, with the SDK's analytics message held back. It then checks that the score
 * finishes the match on the server and leaves no player connected. The second test puts sync
 * analytics on the bridge probe and checks that dropped-probe log lines stop growing once the
 * match ends. Match helpers such as newMatchId, join and results come from MatchRun, and all
 * waiting goes through Host's looper-driven run and runUntil.
 */
package com.lanravo.match;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.LanravoSync;
import com.lanravo.activity.HomeActivity;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.testing.Lobby;

import org.example.game.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncMatchTest extends MatchRun {

    @Test
    public void syncMatchStartsExchangesDataAndReportsItsScore() throws Exception {
        String id = newMatchId();
        join(Lobby.tournament("502", true), match(id));
        // The native session connects every player and starts the game
        GameActivity game = mHost.next(GameActivity.class);

        // The delegate adds to this list while the test's runUntil condition reads it, so a
        // copy-on-write list lets reads and adds overlap without a
        // ConcurrentModificationException.
        final List<String> received = new CopyOnWriteArrayList<>();
        LanravoSync.registerSyncDelegate(new Delegate(received), game);
        YojimboSyncBridge.sendData("move 1".getBytes());
        // The SDK's own messages are kept from the game
        YojimboSyncBridge.sendData("lanravo://jniBridgeAnalyticsMessage?shouldForwardMessage=false".getBytes());
        YojimboSyncBridge.sendData("move 2".getBytes());
        // Waits up to 5 s for both game payloads.
        assertTrue("data back", mHost.runUntil(() -> received.size() >= 2, 5000));
        // Runs 200 ms more, so a leaked analytics message would have time to arrive before the
        // exact comparison below.
        mHost.run(200);
        // Exact list equality checks both the order of the moves and that nothing else, such as
        // the analytics message, reached the delegate.
        assertEquals(Arrays.asList("move 1", "move 2"), received);

        Lanravo.reportScore(game, new BigDecimal(42));
        // The score returns the player to Home, and next starts each screen the SDK opens until
        // Home is among them.
        mHost.next(HomeActivity.class);
        assertTrue("DisplayMatchResults", mHost.runUntil(() -> results(id) != null, 10000));
        JsonObject player = serverPlayer(id);
        // State and score are joined into one string so a single assertion shows both values, for
        // example "FINISHED 42".
        assertEquals("FINISHED 42", player.get("state").getAsString() + " " + player.get("score").getAsInt());
        assertEquals("COMPLETED", mHost.server.getMatch(id).get("category").getAsString());
        assertFalse(Lanravo.isMatchInProgress());
        assertEquals(0, YojimboSyncBridge.getConnectedPlayerCount());
    }

    @Test
    public void bridgeProbeStopsWhenTheSyncMatchEnds() throws Exception {
        // The debug menu's sync analytics set to the bridge probe, with the sync client's log on
        LanravoPreferences prefs = LanravoPreferences.instance(mHost.app);
        // Each toggle steps the status, so the loop stops on whichever toggle first makes it 3.
        while (prefs.getSyncAnalyticsStatus() != 3) {
            prefs.toggleSyncAnalyticsStatus();
        }
        prefs.toggleYojimboLoggingStatus();
        String id = newMatchId();
        join(Lobby.tournament("502", true), match(id));
        GameActivity game = mHost.next(GameActivity.class);
        // Lets the game run 1.5 s while connected, so the bridge is probing before the match ends.
        mHost.run(1500);
        Lanravo.reportScore(game, new BigDecimal(42));
        mHost.next(HomeActivity.class);
        assertTrue("DisplayMatchResults", mHost.runUntil(() -> results(id) != null, 10000));

        // Takes the count once results are shown, runs 2.5 s more, and expects no new drops,
        // meaning the probe stopped with the match.
        int sent = probesAfterDisconnect();
        mHost.run(2500);
        assertEquals(sent, probesAfterDisconnect());
    }

    /** The probes the sync client dropped for want of a connection. */
    private static int probesAfterDisconnect() {
        // ShadowLog keeps every line of the test, so the count is cumulative and only a change
        // between two calls matters.
        int dropped = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YOJIMBO_SYNC_BRIDGE")) {
            dropped += item.msg.contains("game data dropped") ? 1 : 0;
        }
        return dropped;
    }

    /**
     * Records each payload as a String in the shared list; every other callback is left empty
     * because these tests check only received data.
     */
    private static class Delegate implements LanravoSync.SyncDelegate {
        private final List<String> mReceived;

        Delegate(List<String> received) {
            mReceived = received;
        }

        @Override
        public void onDidReceiveData(byte[] data) {
            mReceived.add(new String(data));
        }

        @Override
        public void onOpponentHasLostConnection(long playerId) {
        }

        @Override
        public void onOpponentHasReconnected(long playerId) {
        }

        @Override
        public void onOpponentHasLeftMatch(long playerId) {
        }

        @Override
        public void onCurrentPlayerHasLostConnection() {
        }

        @Override
        public void onCurrentPlayerHasReconnected() {
        }

        @Override
        public void onCurrentPlayerHasLeftMatch() {
        }

        @Override
        public void onMatchCompleted() {
        }
    }
}
