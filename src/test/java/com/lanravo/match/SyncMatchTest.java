package com.lanravo.match;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.LanravoSync;
import com.lanravo.activity.HomeActivity;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.testing.Lobby;

import org.example.game.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        final List<String> received = new CopyOnWriteArrayList<>();
        LanravoSync.registerSyncDelegate(new Delegate(received), game);
        YojimboSyncBridge.sendData("move 1".getBytes());
        // The SDK's own messages are kept from the game
        YojimboSyncBridge.sendData("lanravo://jniBridgeAnalyticsMessage?shouldForwardMessage=false".getBytes());
        YojimboSyncBridge.sendData("move 2".getBytes());
        assertTrue("data back", mHost.runUntil(() -> received.size() >= 2, 5000));
        mHost.run(200);
        assertEquals(Arrays.asList("move 1", "move 2"), received);

        Lanravo.reportScore(game, new BigDecimal(42));
        mHost.next(HomeActivity.class);
        assertTrue("DisplayMatchResults", mHost.runUntil(() -> results(id) != null, 10000));
        JsonObject player = serverPlayer(id);
        assertEquals("FINISHED 42", player.get("state").getAsString() + " " + player.get("score").getAsInt());
        assertEquals("COMPLETED", mHost.server.getMatch(id).get("category").getAsString());
        assertFalse(Lanravo.isMatchInProgress());
        assertEquals(0, YojimboSyncBridge.getConnectedPlayerCount());
    }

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
