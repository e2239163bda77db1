/*
 * Tests that an aborted match reaches the server as ABORTED, both when abortMatch is called and
 * when the process ends with a match pending. JUnit runs MatchRun's toHome before startMatch, so
 * the lobby join happens from Home. The game then opens at once. aborted() reads the state of the
 * first player in the server's match.
 */
package com.lanravo.match;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.activity.HomeActivity;
import com.lanravo.testing.Host;
import com.lanravo.testing.Lobby;
import com.lanravo.util.LanravoPreferences;

import org.example.game.GameActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MatchAbortTest extends MatchRun {

    private String mId;
    private GameActivity mGame;

    /**
     * The tutorial was seen, so the lobby's match opens the game at once; replays are set never
     * to record, whatever the match says.
     */
    @Before
    public void startMatch() throws Exception {
        LanravoPreferences.instance(mHost.app).setGameTutorialViewed(true);
        LanravoPreferences.instance(mHost.app).setReplayRecordingSetting("alwaysOff");
        mId = newMatchId();
        join(Lobby.tournament("501", false), match(mId));
        mGame = mHost.next(GameActivity.class);
        mHost.run(500);
        // No RtspClient log means no replay stream started under alwaysOff.
        assertTrue(ShadowLog.getLogsForTag("RtspClient").isEmpty());
    }

    @Test
    public void abortedMatchIsSentAsAborted() throws Exception {
        Lanravo.abortMatch(mGame);
        assertFalse(Lanravo.isMatchInProgress());
        mHost.next(HomeActivity.class);
        assertTrue("DisplayMatchResults", mHost.runUntil(() -> results(mId) != null, 10000));
        assertTrue(aborted());
        // The abort's transaction id is SUBMIT, match id, player, ABORT and ABORTED joined by
        // dashes.
        assertTrue(mHost.server.getTransactionIds().contains("SUBMIT-" + mId + "-" + Lobby.PLAYER + "-ABORT-ABORTED"));
    }

    @Test
    public void matchLeftPendingIsAbortedAtTheNextLaunch() throws Exception {
        // The game's process ends mid-match: its memory is gone, its stored preferences stay
        Host.resetStatics();
        // The next launch finds only the stored pending match. It must abort it on the server and
        // then clear it.
        mHost.pressPlay();
        assertTrue("aborted on the server", mHost.runUntil(this::aborted, 10000));
        assertNull(LanravoPreferences.instance(mHost.app).getPendingMatch());
    }

    private boolean aborted() {
        JsonObject player = serverPlayer(mId);
        return player != null && "ABORTED".equals(player.get("state").getAsString());
    }
}
