/*
 * Reads matches and player results from the local database and sends a match's final state,
 * finished with a score or aborted, to the user API. Each submission sets a static in-progress
 * flag that isPostingMatchScore exposes, and shows a progress modal unless the current tournament
 * is synchronous. Any failure shows a retry dialog and posts a MatchEvent; on success the server's
 * match map goes to HomeActivity.matchSubmitted.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.lanravo.activity.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchEvent;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ReportScoreUtils;
import com.squareup.otto.Bus;

import io.vokal.soong.CursorObjectIterator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MatchManager {

    public static final Bus EVENTS = new Bus();

    private ApiClient mClient;
	private LanravoDBHelper mDb;

    /**
     * Static, so shared by all instances; true from the start of a submission until its callback
     * runs or it exits early.
     */
    private static boolean mIsPostingMatchScore = false;

	public MatchManager(Context aContext){
        mClient = ApiClient.getInstance(aContext);
		mDb = LanravoDBHelper.getInstance(aContext);
	}

	/**
	 * Returns unseen matches of the category, keyed by id, so a repeated id keeps the last row
	 * read. A failure to close the cursor is only logged.
	 */
	public Map<String, Match> getNewMatches(String category){
        CursorObjectIterator<Match> query = mDb.query(Match.class).
                where("category = ?", category).and("seen <> 'true' OR seen is NULL").iterable();
        Map<String, Match> matches = new ArrayMap<String, Match>();
        while(query.hasNext()){
            Match match = query.next();
            matches.put(match.getId(), match);
        }
        try {
            query.close();
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "e", "Error closing cursors");
        }
        return matches;
	}

    /**
     * matches goes into the query text as given, so it must be a ready SQL value list: "'1','2'"
     * gives matchRemoteId IN ('1','2').
     */
    public List<Player> getMyResults(String matches){
        String condition = "matchRemoteId IN ("+matches+")";
        return mDb.query(Player.class).where(condition).list();
    }

	public void markAsSeen(List<Match> matches){
		// No-op.
	}

    /**
     * No score is set, so the transaction id uses ABORT and any retry dialog gets a null score.
     */
    public void abort(final User user, final Match match){
        UserApi.MatchPatch matchPatch = new UserApi.MatchPatch();
        matchPatch.state = "ABORTED";

        submit(user, match, matchPatch, null);
    }

    public void submit(final User user, final Match match, final BigDecimal score) {
        UserApi.MatchPatch matchPatch = new UserApi.MatchPatch();
        matchPatch.state = "FINISHED";
        matchPatch.score = score;
        matchPatch.matchmakerMatchId = match.getMatchmakerMatchId();

        // The score is passed again on its own so the retry dialog can resend it.
        submit(user, match, matchPatch, score);
    }

    private void submit(final User user, final Match match, final UserApi.MatchPatch matchPatch, final BigDecimal score) {
        mIsPostingMatchScore = true;
        // Sync matches, we're only doing the progress modal for non-synced tourneys
        if(!isSyncTournament()){
            ProgressModalDialog.show(HomeActivity.getHomeActivity().getSupportFragmentManager());
        }
        // Without a player for this user no request is made, and the retry path runs at once.
        Player p = match.getPlayerByUser(user);
        if(p != null) {
            // The transactionId is built from the match, player, score and state.
            String transactionId = new StringBuilder().append("SUBMIT-")
                    .append(match.getId()).append("-")
                    .append(p.getId()).append("-")
                    .append(matchPatch.score == null ? "ABORT" : matchPatch.score)
                    .append("-")
                    .append(matchPatch.state).toString();
            // For match m1, player p2 and score 10 the id is "SUBMIT-m1-p2-10-FINISHED"; an abort
            // gives "SUBMIT-m1-p2-ABORT-ABORTED".
            mClient.user().updateScore(user.getId(), match.getId(), p.getId(), transactionId, matchPatch, new Callback<HashMap>() {
                @Override
                public void success(HashMap match, Response r) {
                    mIsPostingMatchScore = false;
                    // Here match is the server's response map, not the Match argument; it gets the
                    // submitted score, null for an abort.
                    match.put("lastScoreString", matchPatch.score);
                    HomeActivity.matchSubmitted(match);
                    if(!isSyncTournament()){
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getSupportFragmentManager());
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    mIsPostingMatchScore = false;
                    // The retry dialog gets the original user, match and score, so the same
                    // submission can be sent again.
                    ReportScoreUtils.showRetryDialog(user, match, score);
                    if(!isSyncTournament()){
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getSupportFragmentManager());
                    }
                    SingletonBus.INSTANCE.post(new MatchEvent());
                }
            });
        } else {
            mIsPostingMatchScore = false;
            ReportScoreUtils.showRetryDialog(user, match, score);
            if(!isSyncTournament()){
                // The modal shown above is still a pending transaction; running it lets dismiss find it.
                HomeActivity.getHomeActivity().getSupportFragmentManager().executePendingTransactions();
                ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getSupportFragmentManager());
            }
            SingletonBus.INSTANCE.post(new MatchEvent());
        }
    }

    /**
     * True only when a current tournament exists and is synchronous, so with no tournament the
     * modal is shown.
     */
    private boolean isSyncTournament(){
        Tournament tourney = LanravoContext.getCurrentTournament();
        return tourney != null && tourney.isSynchronous();
    }

    public static boolean isPostingMatchScore() {
        return mIsPostingMatchScore;
    }
}
