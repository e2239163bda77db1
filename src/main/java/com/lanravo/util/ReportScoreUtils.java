/*
 * Keeps one pending match, with its user, in LanravoPreferences and can report it to the server as
 * ABORTED. setPendingMatch records the current user and match, and clearPendingMatch forgets them.
 * abortPendingMatch posts an abort for the stored pair and then clears it without waiting for the
 * response. showRetryDialog lets the user retry through MatchManager on the home screen: it
 * resubmits a score, or aborts when no score is given.
 */
package com.lanravo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;

import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReportScoreUtils {

    private static final String TAG = "REPORT_SCORE_UTILS";
    private static final String ABORTED = "ABORTED";

    /**
     * User and match may be null. They are logged as "null" and stored as they are.
     */
    public static void setPendingMatch(Context context) {
        User user = LanravoUserPreferences.instance(context).getUser();
        Match match = LanravoContext.getCurrentMatch();
        String msg = String.format(Locale.getDefault(), "setPendingMatch called: User: %s | Match: %s",
                user == null ? "null" : user.toString(),
                match == null ? "null" : match.toString());
        ContraUtils.log(TAG, "d", msg);
        // The no-argument instance() needs the preferences to have been created earlier with a
        // context.
        LanravoPreferences.instance().setPendingMatch(user, match);
    }

    public static void clearPendingMatch() {
        if (LanravoPreferences.instance() == null) {
            ContraUtils.log(TAG, "e", "clearPendingMatch failed: LanravoPreferences not found");
            return;
        }
        LanravoPreferences.instance().setPendingMatch(null, null);
    }

    /**
     * instance(context) creates the preferences if needed, so the null guard in
     * clearPendingMatch() then passes.
     */
    public static void clearPendingMatch(Context context) {
        LanravoPreferences.instance(context);
        clearPendingMatch();
    }

    public static void abortPendingMatch(Context context) {
        LanravoPreferences pref = LanravoPreferences.instance();
        // Falls back to creating the preferences from the context when no instance exists yet.
        if (LanravoPreferences.instance() == null) {
            pref = LanravoPreferences.instance(context);
        }
        Pair<User, Match> pending = pref.getPendingMatch();
        if (pending == null) {
            ContraUtils.log(TAG, "d", "abortPendingMatch: MatchNotFound: No Match aborted");
        } else {
            postAbort(pending, context);
            // The pair is cleared right after the request is sent, so a failed abort is only
            // logged and is not tried again from here.
            pref.setPendingMatch(null, null);
        }
    }

    private static void postAbort(Pair<User, Match> pending, Context context) {
        User user = pending.first;
        Match match = pending.second;
        Player player = match.getPlayerByUser(user);
        ApiClient client = ApiClient.getInstance(context);
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = ABORTED;
        if (player != null) {
            // With the score unset, match 12 and player 34 give "SUBMIT-12-34-ABORT-ABORTED".
            String transactionId = "SUBMIT-" + match.getId() + "-" + player.getId() + "-"
                    + (patch.score == null ? "ABORT" : patch.score)
                    + "-" + patch.state;

            client.user().updateScore(
                    user.getId(),
                    match.getId(),
                    player.getId(),
                    transactionId,
                    patch,
                    new Callback<HashMap>() {
                        @Override
                        public void success(HashMap result, Response response) {
                            String msg = "abortPendingMatch Success: Match was aborted";
                            ContraUtils.log(TAG, "d", msg);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            String msg = "abortPendingMatch failed: post abort failed.";
                            ContraUtils.log(TAG, "d", msg);
                        }
                    });
        } else {
            // Without the player there is no ID to send, so no request is made. The caller still
            // clears the pending pair.
            String msg = "abortPendingMatch failed: player not found in match.";
            ContraUtils.log(TAG, "d", msg);
        }
    }

    public static void showRetryDialog(final User user, final Match match, final BigDecimal score) {

        // Without a home screen there is nothing to build the dialog on, so nothing is shown.
        if (HomeActivity.getHomeActivity() == null) {
            return;
        }

        String msg = "Uh oh! Doesn't look like that worked. " +
                "You have less than an hour to submit your score.\n\n" +
                "Retry when you are connected to the internet.";

        final AlertDialog dialog = new AlertDialog.Builder(HomeActivity.getHomeActivity())
                    .setMessage(msg)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The home screen is looked up again when the button is clicked. If it
                            // is gone, the dialog is rebuilt on the main thread after 2 seconds,
                            // and that call shows nothing if there is still no home screen.
                            final HomeActivity homeActivity = HomeActivity.getHomeActivity();
                            if (homeActivity == null) {
                                final Handler delayedTry = new Handler(Looper.getMainLooper());
                                delayedTry.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showRetryDialog(user, match, score);
                                    }
                                }, 2000);
                            } else if (score != null) {
                                new MatchManager(homeActivity).submit(user, match, score);
                            } else {
                                new MatchManager(homeActivity).abort(user, match);
                            }
                        }
                    })
                    .create();
        // Touching outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        // make sure that we are not outside of the lifecycle of the activity.
        final HomeActivity homeActivity = HomeActivity.getHomeActivity();
        if (homeActivity != null) {
            homeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }
}
