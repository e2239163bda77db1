/*
 * Full-match tests from the JS lobby through the example game: score submission and results,
 * waiting offline, retry after a failed submit, replay streaming, and a match without the user's
 * player. Each test joins through MatchRun.join, follows the started activities with mHost.next,
 * and waits with runUntil for a results event, server state, an alert or RtspClient log lines.
 * retryShown finds the showing "Uh oh!" alert. streamLog joins the RtspClient log, and count
 * counts a text in it. Tests that skip the tutorial mark it viewed before joining.
 */
package com.lanravo.match;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.NoNetworkActivity;
import com.lanravo.api.MatchManager;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.GameTutorialFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.MatchInfo;
import com.lanravo.model.User;
import com.lanravo.testing.Host;
import com.lanravo.testing.Lobby;
import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.ReplayUtil;

import org.example.game.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatchScoreTest extends MatchRun {

    @Test
    public void lobbyMatchIsPlayedAndItsScoreEndsInResults() throws Exception {
        // Waits for the replay settings to arrive, so streaming can start when the game opens.
        assertTrue(mHost.runUntil(() -> LanravoPreferences.instance(mHost.app).getReplaySettings() != null, 10000));
        String id = newMatchId();
        join(Lobby.tournament("501", false), match(id));

        // First match: the tutorial runs, and the game starts only on its OK
        mHost.run(500);
        Fragment tutorial = mHome.getSupportFragmentManager().findFragmentByTag("TUTORIAL_FRAGMENT");
        assertTrue(tutorial instanceof GameTutorialFragment);
        // No activity started yet: the game waits for the tutorial's OK.
        assertNull(shadowOf(mHost.app).peekNextStartedActivity());
        tutorial.getView().findViewById(R.id.ok_button).performClick();
        GameActivity game = mHost.next(GameActivity.class);
        // The game gets the order to start the match through this intent extra.
        assertTrue(game.getIntent().getBooleanExtra(GameActivityDelegate.START_MATCH_INTENT_EXTRA, false));
        // -1 is Activity.RESULT_OK, the screen capture grant.
        assertTrue("replay streams with the grant", mHost.runUntil(() -> streamLog().contains("Streaming screen capture (result -1) to rtsp://"), 5000));

        assertTrue(Lanravo.isMatchInProgress());
        assertEquals("3", Lanravo.getMatchRules().get(MatchInfo.LANRAVO_DIFFICULTY));
        MatchInfo info = Lanravo.getMatchInfo(game);
        // One joined string compares the id, template, difficulty and both player ids at once.
        assertEquals(id + " 501 3 " + mUser.getId() + "," + Lobby.OPPONENT_USER, info.getId() + " " + info.getTemplateId() + " "
                + info.getLanravoDifficulty() + " " + info.getPlayers().get(0).getId() + "," + info.getPlayers().get(1).getId());
        assertEquals(Lobby.PLAYER, Lanravo.player(game).getId());

        // The opponent's device draws the same numbers from the match's seeds
        LanravoRandom opponent = new LanravoRandom(Lobby.SEEDS);
        // Each nextInt(10) + 1 is 1 to 10, so the two taps score 2 to 20. The game draws the same
        // two values from the same seeds.
        int score = opponent.nextInt(10) + 1 + opponent.nextInt(10) + 1;
        game.findViewById(GameActivity.TAP).performClick();
        game.findViewById(GameActivity.TAP).performClick();
        // Finishing reports the score and returns to Home.
        game.findViewById(GameActivity.FINISH).performClick();
        HomeActivity home = mHost.next(HomeActivity.class);
        assertTrue(Host.texts(game.findViewById(GameActivity.ROOT)).contains("Score reported"));
        assertTrue("DisplayMatchResults", mHost.runUntil(() -> results(id) != null, 10000));

        JsonObject player = serverPlayer(id);
        assertEquals("FINISHED " + score, player.get("state").getAsString() + " " + player.get("score").getAsInt());
        // The submit's transaction id is SUBMIT, match id, player, score and FINISHED joined by
        // dashes.
        assertTrue(mHost.server.getTransactionIds().contains("SUBMIT-" + id + "-" + Lobby.PLAYER + "-" + score + "-FINISHED"));
        assertTrue(results(id).contains("\"category\":\"COMPLETED\""));
        // Heartbeat on, every 10 s: the first tap sends one, the second is too soon
        assertEquals(1, mHost.server.getHeartbeats().size());
        assertEquals(id + " " + Lobby.PLAYER, mHost.server.getHeartbeats().get(0).get("match_id").getAsString() + " "
                + mHost.server.getHeartbeats().get(0).get("player_id").getAsString());
        // The replay stream ends with the match.
        assertTrue(streamLog().contains("Stopped streaming to "));
        assertFalse(Lanravo.isMatchInProgress());

        // Back on the home screen's root leaves the SDK for the game
        home.onBackPressed();
        // Waits up to 2000 ms for Home to finish.
        assertTrue("exit", mHost.runUntil(home::isFinishing, 2000));
    }

    @Test
    public void offlineScoreWaitsForTheNetworkAndIsSentOnceItIsBack() throws Exception {
        LanravoPreferences.instance(mHost.app).setGameTutorialViewed(true);
        String id = newMatchId();
        join(Lobby.tournament("501", false), match(id));
        GameActivity game = mHost.next(GameActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // Keeps the online network info so it can be restored below.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        game.findViewById(GameActivity.FINISH).performClick();
        // Finishing offline opens the waiting screen. After a second the match is still in
        // progress and the server has no record of it.
        NoNetworkActivity waiting = mHost.next(NoNetworkActivity.class);
        mHost.run(1000);
        assertTrue(Lanravo.isMatchInProgress());
        assertNull(mHost.server.getMatch(id));

        network.setActiveNetworkInfo(online);
        // The restored network plus the connectivity broadcast is what lets the waiting score be
        // sent.
        mHost.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.next(HomeActivity.class);
        assertTrue(waiting.isFinishing());
        assertTrue("DisplayMatchResults", mHost.runUntil(() -> results(id) != null, 10000));
        assertEquals("FINISHED", serverPlayer(id).get("state").getAsString());
    }

    @Test
    public void failedSubmitOffersRetryAndRetrySubmitsAgain() throws Exception {
        LanravoPreferences.instance(mHost.app).setGameTutorialViewed(true);
        join(Lobby.tournament("501", false), match(newMatchId()));
        GameActivity game = mHost.next(GameActivity.class);
        // With the server stopped, the submit fails and the retry alert appears.
        mHost.server.stop();
        game.findViewById(GameActivity.FINISH).performClick();
        mHost.next(HomeActivity.class);
        assertTrue("retry offered", mHost.runUntil(() -> retryShown() != null, 10000));
        AlertDialog first = retryShown();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A new alert, distinct from the first, shows that the retry submitted again and failed
        // again.
        assertTrue("submitted again, and failed again", mHost.runUntil(() -> retryShown() != null && retryShown() != first, 10000));

        // Retry while the home screen is gone tries again later, and then shows nothing
        HomeActivity.setMockHomeActivityForTesting(null);
        retryShown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 2500 ms lets the later attempt run; with no home screen, no retry alert is shown.
        mHost.run(2500);
        assertNull(retryShown());
    }

    @Test
    public void replayStartedTwiceStreamsOnceAndAStopBeforeItRunsEndsIt() throws Exception {
        assertTrue(mHost.runUntil(() -> LanravoPreferences.instance(mHost.app).getReplaySettings() != null, 10000));
        LanravoPreferences.instance(mHost.app).setGameTutorialViewed(true);
        join(Lobby.tournament("501", false), match(newMatchId()));
        GameActivity game = mHost.next(GameActivity.class);
        // Exactly one stream for the match's own replay, which is then stopped.
        assertTrue(mHost.runUntil(() -> count("Streaming ") == 1, 5000));
        ReplayUtil.stopReplay();

        // The replay thread runs only after two quick starts and a stop
        Looper replays = ReflectionHelpers.<Handler>getStaticField(ReplayUtil.class, "mHandler").getLooper();
        shadowOf(replays).pause();
        ReplayUtil.startReplay(game, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
        ReplayUtil.startReplay(game, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
        ReplayUtil.stopReplay();
        shadowOf(replays).unPause();
        // After unpausing there are two stops, the first stream's and this one. The total of two
        // starts shows that the two queued starts made a single stream.
        assertTrue("the stream is stopped", mHost.runUntil(() -> count("Stopped streaming") == 2, 5000));
        assertEquals(2, count("Streaming "));
    }

    private static int count(String text) {
        // The limit -1 keeps trailing empty pieces, so the pieces minus one equal the count:
        // "aXbX" split on "X" gives 3 pieces, count 2. The text is a regex.
        return streamLog().split(text, -1).length - 1;
    }

    @Test
    public void aMatchWithoutTheUsersPlayerOffersRetryAndFreesTheScreen() throws Exception {
        LanravoPreferences.instance(mHost.app).setGameTutorialViewed(true);
        // The lobby hands over a match whose players are two other users
        User other = Lanravo.GSON.fromJson("{\"id\":\"9003\",\"username\":\"Other\"}", User.class);
        join(Lobby.tournament("501", false), Lobby.match(newMatchId(), "501", other));
        mHost.next(GameActivity.class).findViewById(GameActivity.FINISH).performClick();
        HomeActivity home = mHost.next(HomeActivity.class);
        assertTrue("retry offered", mHost.runUntil(() -> retryShown() != null, 10000));
        mHost.run(500);
        // After the retry alert, no progress modal is left and no score post is marked as running.
        assertNull(Host.shown(home, ProgressModalDialog.class));
        assertFalse(MatchManager.isPostingMatchScore());
    }

    private static AlertDialog retryShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing alert whose message starts with "Uh oh!" counts; a dismissed or other
        // alert gives null.
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().startsWith("Uh oh!") ? dialog : null;
    }

    private static String streamLog() {
        StringBuilder text = new StringBuilder();
        // The log lines in order, one per line.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RtspClient");
        for (ShadowLog.LogItem item : logs) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }
}
