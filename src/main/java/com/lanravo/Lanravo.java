package com.lanravo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.NoNetworkActivity;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.MatchInfo;
import com.lanravo.model.Player;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.NetworkStateListener;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.ReportScoreUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.deeplink.DeepLinkHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class is the public API for Lanravo.
 *
 * Use the methods in this class to launch the Lanravo SDK.
 */
public class Lanravo {

    /**
     * Unique request code used to start Lanravo from within an Activity.
     */
    public static final int START_LANRAVO_CODE = 2455;

    public static final String TAG = "LANRAVO";

    /**
     * Deep links are passed as strings with this key.
     */
    public static final String DEEP_LINK_URI = "deepLinkURI";
    private static final String APP_DISABLED_FRAGMENT = "AppDisabledFragment_SettingsFailed";
    private static final String LAUNCH_REQUIREMENTS = "LAUNCH_REQUIREMENTS";

    public static final String SKZ_PUBLISHER_ANALYTICS_EVENT = "PUBLISHER_METADATA";

    /**
     * A reasonably constructed GSON object that is used many places throughout Lanravo Land.
     */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private static final String METADATA_SERVER_URL = ".server_url";

    /**
     * Register persisted model classes
     */
    static {
        // Runs once when the class loads, so these models are registered before any public method
        // can use them.
        LanravoDBHelper.register(
                // Match
                Match.class,
                Player.class);
    }

    public static boolean mIsLanravoActivityInForeground;

    // Objects around for one match
    private static boolean calledStartMatch;
    private static HeartbeatPreferences heartbeatPreferences;
    private static MatchInfo mMatchInfo;

    /**
     * Leave empty, static class
     */
    Lanravo() {
        // Throws, so the class can only be used through its static members.
        throw new RuntimeException("Lanravo is intended to be used statically");
    }

    /**
     * You should call this method when the user chooses to play a Lanravo match. Lanravo will determine
     * if the user is eligible to play using a skill-based competition.  If a tournament is found,
     * your title is shown to the user in a lobby with other Lanravo players who are ready to play.
     *
     * @param activity Activity that is launching Lanravo
     */
    public static void launch(Activity activity) {
        launch(activity, null);
    }

    static void launch(Activity activity, Intent intent) {
        handleLaunchRequirements(activity);

        handleLaunch(activity);
    }

    private static void handleLaunchRequirements(final Activity activity) {
        // Reset before every fetch, so a success from an earlier launch cannot hide the loading
        // indicator or satisfy hasLaunchRequirements.
        getDefaultPreferences(activity).edit().putBoolean(LAUNCH_REQUIREMENTS, false).apply();

        showSettingsFetchLoadingIndicator(activity);

        ApiClient.getInstance(activity).api().getSettings(new Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settingCells, Response response) {
                // The flag is set before the listeners are notified. This way
                // hasLaunchRequirements already reads true for them, and the delayed indicator
                // stays hidden.
                getDefaultPreferences(activity).edit().putBoolean(LAUNCH_REQUIREMENTS, true).apply();
                // Pops the disabled screen before a listener can put its own screen above it.
                onSettingsSuccess(settingCells, activity);
                HomeActivity.onRequirementsComplete();
                WelcomeFragment.onRequirementsComplete();
                toggleLoadingIndicator(false);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", String.format(Locale.getDefault(), "Error getting Game Settings: " +
                        "msg: %s, body: %s, response: %s, url: %s, successType: %s, cause: %s",
                        error.getMessage(), error.getBody(), error.getResponse() , error.getUrl(),
                        error.getSuccessType(), error.getCause()));

                toggleLoadingIndicator(false);
                onSettingsFailure(activity);
            }
        });
    }

    private static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasLaunchRequirements(Context context){
        return getDefaultPreferences(context).getBoolean(LAUNCH_REQUIREMENTS, false);
    }

    private static void showSettingsFetchLoadingIndicator(final Context context) {
        // The indicator is shown only if settings are still missing after 1000 ms, which avoids a
        // flash on fast responses. A fetch that already failed shows the disabled screen, which
        // the modal indicator would cover.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!hasLaunchRequirements(context) && getFragment(getSupportFragmentManager(), APP_DISABLED_FRAGMENT) == null) {
                    toggleLoadingIndicator(true);
                }
            }
        }, 1000);
    }

    private static void onSettingsSuccess(SettingCell[] settingCells, Activity activity) {
        LanravoPreferences.instance(activity).updateSettings(settingCells);

        FragmentManager manager = getSupportFragmentManager();
        // Launch continues here only when an earlier failure left the disabled screen showing.
        // Popping it first keeps the back stack from holding a stale error.
        if(manager != null && getFragment(manager, APP_DISABLED_FRAGMENT) != null) {
            manager.popBackStack();
            handleLaunch(activity);
        }
    }

    private static void onSettingsFailure(final Activity activity) {
        FragmentManager manager = getSupportFragmentManager();
        // The tag check keeps repeated failures from stacking several error screens.
        if(manager != null && getFragment(manager, APP_DISABLED_FRAGMENT) == null) {
            AppDisabledFragment fragment = AppDisabledFragment.newInstance(R.string.skz_major_error_server_down,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry re-runs the whole settings fetch, including the flag reset.
                            handleLaunchRequirements(activity);
                        }
                    });

            manager.beginTransaction()
                    .add(fragment, APP_DISABLED_FRAGMENT)
                    .addToBackStack(APP_DISABLED_FRAGMENT)
                    .commit();
        }
    }

    private static FragmentManager getSupportFragmentManager() {
        AppCompatActivity activity = LanravoInternalActivity.getActivity();
        return activity != null ? activity.getSupportFragmentManager() : null;
    }

    private static Fragment getFragment(FragmentManager fragmentManager, String tag) {
        return fragmentManager != null ? fragmentManager.findFragmentByTag(tag) : null;
    }

    private static void toggleLoadingIndicator(boolean show) {
        LanravoInternalActivity activity =  LanravoInternalActivity.getActivity();
        if(activity != null) {
            activity.toggleLoadingIndicator(show);
        }
    }

    private static void handleLaunch(final Activity activity) {
        // Initialize our store of data
        LanravoPreferences.instance(activity.getApplicationContext());
        LanravoUserPreferences.instance(activity.getApplicationContext());

        // Check attributes and permissions
        IntegrationVerification.verifyPermissions(activity);

        mIsLanravoActivityInForeground = true;

        TrackManager.initTracker(activity.getApplicationContext());

        // Cancel unfinished game notification and start Lanravo on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelUnfinishedGameNotification(activity);

                // Check env variables and update instance
                ArrayList<String> errors = AppUtils.checkVariables(activity);
                boolean emulated = AppUtils.isEmulator();

                // The environment and app code version are checked only when the variable check
                // found nothing.
                if (errors.size() == 0) {
                    AppUtils.checkEnvironment(activity);
                    AppUtils.checkAppCodeVersion(activity);
                }

                Class activityToLaunch = HomeActivity.class;
                // Get preferences
                LanravoPreferences prefGlobal = LanravoPreferences.instance(activity);
                LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity);
                ReportScoreUtils.abortPendingMatch(activity);

                // Make sure we skip FTUE
                if("YES".equalsIgnoreCase(prefGlobal.getSkipFTUE())) {
                    // The skip value is matched case-insensitively against "YES". It marks FTUE as
                    // seen but does not bypass the grant check below.
                    userPreferences.setSeenFTUE(true);
                }

                // Figure out what to launch
                if ((!userPreferences.hasSeenFTUE() && userPreferences.isFirstLaunch()) || prefGlobal.getGrant() == null) {
                    // Welcome is shown when FTUE was not seen on a first launch, or when no grant
                    // is stored.
                    activityToLaunch = WelcomeActivity.class;
                }

                if (isDeviceRooted()){
                    Log.w("Root","Show root activity");
                    // The root check runs last, so it overrides both Home and Welcome.
                    activityToLaunch = RootedDeviceDetected.class;
                }

                // Remember the server, game and SDK version of this launch
                prefGlobal.setLastKnownServerUrl(prefGlobal.getServerUrl());
                prefGlobal.setLastKnownGameId(prefGlobal.getGameId());
                // The server, game and SDK version are recorded on every launch, before the target
                // activity starts.
                prefGlobal.setLastKnownVersionCode(Lanravo.SDKVersionShort());

                Intent i = new Intent(activity, activityToLaunch);

                // Errors are attached whatever activity was chosen.
                if (errors.size() > 0) {
                    i.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, errors);
                }

                if (emulated) {
                    i.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
                }

                activity.startActivityForResult(i, START_LANRAVO_CODE);

                // Specify fade transition animations
                activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                // Handle intent launched via deep link if landing in HomeActivity
                Intent activityFinalIntent = activity.getIntent();
                // Uses the host activity's own intent, not the intent passed to launch.
                if (canProcessDeepLink(activityToLaunch, activityFinalIntent)) {
                    DeepLinkHelper.processDeepLinkIntent(activityFinalIntent);
                }
            }
        });

        // Keep track of screen orientation
        int activityOrientation = activity.getResources().getConfiguration().orientation;
        // Runs right after the UI runnable is queued, so off the UI thread the orientation may be
        // sent before Lanravo starts.
        LanravoPreferences.instance().sendPreviousOrientation(activityOrientation);
    }

    /**
     * A deep link intent is only processed when HomeActivity is being launched
     * and the intent is non-null with a non-null URI.
     */
    private static boolean canProcessDeepLink(Class activityToLaunch, Intent intent) {
        // Compared by simple class name, ignoring case. Welcome and RootedDeviceDetected never
        // process a deep link.
        return  activityToLaunch.getSimpleName().equalsIgnoreCase(HomeActivity.class.getSimpleName())
                && intent != null && intent.getData() != null;
    }

    /**
     * The Lanravo SDK determines when a match ends. However, there are times when the match
     * ends prematurely (either by user intervention, such as hitting the back button before the timer completes,
     * or by some external force). In this case you must call abortMatch().
     *
     * Once finished, Lanravo will call ReportScoreListener.onReportScore().
     *
     * You can use this callback to return to wherever the user should go to next.
     *
     * @param activity Activity that should be notified when score has been reported.
     */
    public static void abortMatch(final Activity activity) {

        // Ignore if no match
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }

        // Only delay in sync
        if(isSyncTournamentPending()) {
            // Re-enters abortMatch once the sync session reports completion, so the client
            // shutdown and return to Lanravo wait for it.
            YojimboSyncBridge.handleMatchCompleted(new Runnable() {
                @Override
                public void run() {
                    abortMatch(activity);
                }
            });
        // Execute normal report score abort flow otherwise.
        } else {
            handleSyncShutdown();

            // runOnUiThread runs this at once when already on the UI thread and posts it
            // otherwise. From another thread, the pending-match clear and the mMatchInfo reset
            // below may therefore happen before this block.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelUnfinishedGameNotification(activity);

                    // Abort any ongoing replays
                    ReplayUtil.stopReplay();

                    Intent i = new Intent(activity, HomeActivity.class);
                    // The abort path sends 321 here, while both score paths send 123.
                    i.putExtra("plow_type", 321);
                    // The match is read when this runnable runs, which is before finalizeMatch
                    // below clears it. Calling finalizeMatch earlier would leave this extra
                    // without a match.
                    i.putExtra("plow_match", LanravoContext.getCurrentMatch());

                    activity.startActivityForResult(i, START_LANRAVO_CODE);

                    activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                    finalizeMatch();

                    if (activity instanceof ReportScoreListener) {
                        ((ReportScoreListener) activity).onReportScore();
                    }
                }
            });

            // Keep track of screen orientation
            int activityOrientation = activity.getResources().getConfiguration().orientation;
            LanravoPreferences.instance().sendPreviousOrientation(activityOrientation);

            // Clear any scores waiting to be handled
            ReportScoreUtils.clearPendingMatch();

            mMatchInfo = null;
        }
    }

    /**
     * Cancel any scheduled Lanravo notifications
     * @param activity Activity
     */
    private static void cancelUnfinishedGameNotification(Activity activity) {

        // Cancel system notification
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);
        // cancel only finds the alarm if the receiver intent and request code are equal to those
        // used when the alarm was set. Keep them in step.
        PendingIntent sender = PendingIntent.getBroadcast(activity, LocalNotificationService.UNFINISHED_GAME_REQUEST_CODE, intent, 0);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Pass the user's score back to Lanravo Land as a BigDecimal.
     *
     * @param activity Activity
     * @param score BigDecimal
     */
    public static void reportScore(final Activity activity, final BigDecimal score) {
        // Ignore if no match or no activity
        if (LanravoContext.getCurrentMatch() == null || activity == null) {
            return;
        }

        // Score must not be null for sync tournaments.
        if (isSyncTournament()) {
            // Handle report synchronous score.
            reportSyncScore(activity, score == null ? new BigDecimal(0) : score);
        // Handle asynchronous score.
        } else {
            // Handle no network connection
            if (!NetworkStateListener.isNetworkConnected(activity.getApplicationContext())) {
                Intent i = new Intent(activity, NoNetworkActivity.class);
                Bundle b = new Bundle();
                // The binder carries a retry that re-enters reportScore with the same score once
                // the network returns.
                b.putBinder("RelaunchLanravo", new NetworkStateListener.NetworkStateRunnable() {
                    @Override
                    public void run() {
                        reportScore(activity, score);
                    }
                });
                i.putExtra("RelaunchLanravo", b);
                activity.startActivity(i);
                // Returning here skips the cleanup below, so the current match is still set when
                // the retry runs.
                return;
            }
            // Handle report score when network is active.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Abort any ongoing replays
                    ReplayUtil.stopReplay();

                    Intent i = new Intent(activity, HomeActivity.class);
                    // Lets the Parcelable Match extra be unparceled with the class loader that
                    // defines Match.
                    i.setExtrasClassLoader(Match.class.getClassLoader());
                    i.putExtra("plow_type", 123);
                    i.putExtra("score", score.toString());
                    i.putExtra("plow_match", LanravoContext.getCurrentMatch());

                    activity.startActivityForResult(i, START_LANRAVO_CODE);

                    finalizeMatch();

                    cancelUnfinishedGameNotification(activity);

                    activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                    if (activity instanceof ReportScoreListener) {
                        ((ReportScoreListener) activity).onReportScore();
                    }
                }
            });

            // Keep track of screen orientation
            int activityOrientation = activity.getResources().getConfiguration().orientation;
            LanravoPreferences.instance().sendPreviousOrientation(activityOrientation);

            // Clear any scores waiting to be handled
            ReportScoreUtils.clearPendingMatch();

            mMatchInfo = null;
        }
    }

    /**
     * Determine if the current match is an synchronous (player-vs-player)
     * tournament.
     *
     * @return True: If the tournament is synchronous.
     *         False: If the tournament is not synchronous or the tournament doesn't exist.
     */
    private static boolean isSyncTournament() {
        Tournament currentTournament = LanravoContext.getCurrentTournament();
        return currentTournament != null && currentTournament.isSynchronous();
    }

    /**
     * Turn on the loading indicator, submit the score of the user and poll the match
     * until it is completed.
     *
     * @param activity Activity
     * @param score BigDecimal
     */
    private static void reportSyncScore(@NonNull final Activity activity, @NonNull final BigDecimal score) {
        // Delay any initial cleaning until yojimbo is completed...
        if(isSyncTournamentPending()) {
            // Same deferral as in abortMatch. The score is submitted only after the sync session
            // has completed.
            YojimboSyncBridge.handleMatchCompleted(new Runnable() {
                @Override
                public void run() {
                    reportSyncScore(activity, score);
                }
            });
        // Or disconnect client immediately as match is completed
        } else {
            // Order matters. The sync client is disconnected, then the modal blocks input, then
            // the score is sent, then polling waits for the match to finish.
            handleSyncShutdown();

            toggleInGameLoadingIndicator(activity, true);
            submitScore(activity, score);
            pollSyncScores(activity);
        }
    }

    /**
     * Continuously checks the current match and returns to Lanravo once it is completed.
     *
     * @param activity Activity to return to Lanravo from
     */
    private static void pollSyncScores(final Activity activity) {
        LanravoUserPreferences pUser = LanravoUserPreferences.instance(activity);
        final User user = pUser.getUser();

        final Match match = LanravoContext.getCurrentMatch();
        final boolean canPoll = match != null && match.getPlayerByUser(user) != null;

        if (canPoll) {
            final Handler handler = new Handler(Looper.getMainLooper());
            // Polls on the main looper until the server marks the match completed.
            ApiClient.getInstance(activity).user().getMatch(user.getId(), match.getId(), new Callback<Match>() {
                @Override
                public void success(Match match, Response response) {
                    if (match.isCompleted()) {
                        returnToLanravo(activity, match);
                    } else {
                        // Not finished yet, so check again after 500 ms.
                        pollSyncScoresDelayed(handler, activity);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed request is retried on the same 500 ms cadence, with no limit.
                    pollSyncScoresDelayed(handler, activity);
                }
            });
        } else {

            ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "fetchScores: Unable to fulfill request: %s",
                    match == null ? "Match Not Found" : "Player Not Found In Match"));

            // Without a match or without this user in it, the player is returned at once and no
            // polling happens.
            returnToLanravo(activity, match);
        }
    }

    private static boolean pollSyncScoresDelayed(@NonNull final Handler handler, @NonNull final Activity activity) {
        return handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollSyncScores(activity);
            }
        }, 500);
    }

    /**
     * Clean up the UI and return to Lanravo
     *
     * @param activity Activity to return to Lanravo from
     * @param match Completed match
     */
    private static void returnToLanravo(@NonNull final Activity activity, final Match match) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggleInGameLoadingIndicator(activity, false);

                // Abort any ongoing replays
                ReplayUtil.stopReplay();

                Intent i = new Intent(activity, HomeActivity.class);
                i.setExtrasClassLoader(Match.class.getClassLoader());
                i.putExtra("plow_type", 123);
                activity.startActivityForResult(i, START_LANRAVO_CODE);

                finalizeMatch();
                cancelUnfinishedGameNotification(activity);

                activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                if (activity instanceof ReportScoreListener) {
                    ((ReportScoreListener) activity).onReportScore();
                }
            }
        });

        // Keep track of screen orientation
        int activityOrientation = activity.getResources().getConfiguration().orientation;
        LanravoPreferences.instance().sendPreviousOrientation(activityOrientation);

        // Clear any scores waiting to be handled
        ReportScoreUtils.clearPendingMatch();

        mMatchInfo = null;
    }

    /**
     * Asks the back end to accept your score.
     *
     * @param activity Activity
     * @param score BigDecimal
     */
    private static void submitScore(@NonNull Activity activity, @NonNull BigDecimal score){
        Match match = LanravoContext.getCurrentMatch();
        User user = LanravoUserPreferences.instance(activity).getUser();
        MatchManager manager = new MatchManager(activity);

        if(match != null && user != null && manager != null) {
            manager.submit(user, match, score);
        }
    }

    /**
     * Prevents users from interacting with Activity while waiting
     * on a response from API calls.
     *
     * @param activity Activity to toggle modal state on
     * @param show Whether or not the modal is shown
     */
    private static void toggleInGameLoadingIndicator(@NonNull Activity activity, boolean show) {
        // Only AppCompatActivity hosts get the modal. For any other activity, show and dismiss
        // both do nothing.
        if(activity instanceof  AppCompatActivity) {
            if(show) {
               ProgressModalDialog.show(((AppCompatActivity) activity).getSupportFragmentManager());
            } else {
               ProgressModalDialog.dismiss(((AppCompatActivity) activity).getSupportFragmentManager());
            }
        }
    }

    /**
     * Whether the current tournament is synchronous and its sync session
     * has not completed yet.
     */
    private static boolean isSyncTournamentPending() {
        Tournament currentTournament = LanravoContext.getCurrentTournament();
        return currentTournament != null
                && currentTournament.isSynchronous()
                && !currentTournament.isSyncCompleted();
    }

    private static void handleSyncShutdown() {
        Tournament currentTournament = LanravoContext.getCurrentTournament();
        // Only synchronous tournaments have a client to disconnect. For other tournaments this
        // does nothing.
        if(currentTournament != null && currentTournament.isSynchronous()) {
            ContraUtils.log(TAG, "d",  "Lanravo received match completion. Shutting down yojimbo...");
            YojimboSyncBridge.disconnectClient();
        }
    }

    // ⬇️ Unity SDK Methods
    public static void setUnityGameId(Activity activity,  String unityGameId){
        // The preferences are created with the activity before the static setter runs.
        LanravoPreferences.instance(activity);
        LanravoPreferences.setUnityGameId(unityGameId);
    }

    public static void setUnityGameEnvironment(Activity activity,String unityGameEnvironment){
        LanravoPreferences.instance(activity);
        LanravoPreferences.setUnityGameEnvironment(unityGameEnvironment);
    }
    // ⬆️ Unity SDK Methods

    // Notified when a match has been finished or aborted and Lanravo is shown again
    public interface ReportScoreListener {
        void onReportScore();
    }

    /**
     * Indicates whether a match is in progress without exposing data
     * @return true if a match is in progress
     */
    public static boolean isMatchInProgress() {
        return LanravoContext.getCurrentMatch() != null;
    }
    
    /**
     * Get a Lanravo Random() instance for the current match
     *
     * @return LanravoRandom
     */
    public static LanravoRandom getRandom() {
        // The random instance is looked up per current match.
        return LanravoRandomUtils.getInstance(LanravoContext.getCurrentMatch()).getRandom();
    }

    /**
     * Register the User's push notification token with a Lanravo API
     *
     * @param context Context
     * @param pushToken String
     */
    public static void registerPushToken(Context context, String pushToken) {
        PushRegistrationService.register(context, pushToken);
    }

    /**
     * Updates Lanravo with the player's current score. This information will
     * be used in the case that a player exits the game early to determine if
     * the player abandoned the match or not.
     *
     * This method is not needed unless the optional heartbeat feature is enabled.
     *
     * @param activity Activity
     * @param currentScore BigDecimal
     */
    public static void updatePlayersCurrentScore(Activity activity, BigDecimal currentScore){

        // Created lazily on the first score update of a match, and reused until finalizeMatch
        // clears it.
        if (heartbeatPreferences == null) {
            heartbeatPreferences = new HeartbeatPreferences(activity);
        }

        // If heartbeat is turned off, no need to record score
        if(!heartbeatPreferences.enabled) {
            return;
        }

        // Only send one heartbeat per configured interval
        long now = new Date().getTime();

        // Requests are throttled by the configured interval. The timestamp is updated when the
        // request is made, whatever its result.
        if(heartbeatPreferences.shouldSendHeartbeat(now)) {
            ApiClient apiClient = ApiClient.getInstance(activity);
            UserApi.HeartbeatScore heartbeatScore = new UserApi.HeartbeatScore();
            heartbeatScore.score = currentScore;
            heartbeatScore.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();
            LanravoUserPreferences pUser = LanravoUserPreferences.instance(activity.getApplicationContext());
            apiClient.user().createHeartbeatScore(
                    pUser.getUser().getId(),
                    LanravoContext.getCurrentMatch().getId(),
                    LanravoContext.getCurrentMatch().getPlayerByUser(pUser.getUser()).getId(),
                    heartbeatScore,
                    new Callback<Heartbeat>() {
                        @Override
                        public void success(Heartbeat heartbeat, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });

            // Update the timestamp used to prevent sending too frequent heartbeat requests
            heartbeatPreferences.heartbeatTimestamp = now;
        }
    }

    /**
     * This will return a key-value map of the rules set when creating
     * the match.
     *
     * @return Map
     */
    public static Map<String, String> getMatchRules(){
        Map<String, String> rules = new HashMap<String, String>();

        for (Tournament.Rule rule : LanravoContext.getCurrentMatch().getRules()) {
            rules.put(rule.getName(), rule.getValue());
        }

        return rules;
    }

    /**
     * Returns information about the current match
     *
     * @return MatchInfo
     */
    @Nullable
    public static MatchInfo getMatchInfo(Activity activity) {
        // Built once and cached. Only the abort, score report and return paths reset it, so an
        // earlier value keeps being returned until one of them runs.
        if (mMatchInfo == null) {
            LanravoPreferences.instance(activity);
            Tournament tournament = LanravoContext.getCurrentTournament();
            mMatchInfo = new MatchInfo(tournament, LanravoContext.getCurrentMatch());
        }

        return mMatchInfo;
    }

    /**
     * Add metadata to an ongoing match meant for analytics purposes. The pairs are
     * sent off as an analytics event.
     *
     * Only entries whose key and value are both strings are kept, and at most 10 of them.
     *
     * @param attributes string-to-string hash map to send off and generate an analytics event for
     * @param inAMatch whether the user is currently in a match
     */
    public static void addMetadataForMatchInProgress(Map<?, ?> attributes, boolean inAMatch) {
        Map<String, String> validatedAttribute = new HashMap<String, String>();

        // Make sure we have a valid attribute type
        boolean isValidClass = attributes != null && attributes instanceof HashMap;
        // Only HashMap instances are accepted. Any other Map, or null, is ignored and no event is
        // sent.
        if (isValidClass) {
            // Validate the attribute until we hit a max valid entry of 10.
            // If there are more than 10 attributes, we should discard the rest
            for (java.util.Map.Entry<?, ?> currentAttribute : attributes.entrySet()) {

                Object key = currentAttribute.getKey();
                Object value = currentAttribute.getValue();

                // Make sure the key and value is a string.
                boolean dirtyEntry = (!(key instanceof String) || !(value instanceof String));
                // Skipped entries do not count toward the limit of 10.
                if (dirtyEntry) {
                    continue;
                }

                // If a legit entry, add it to the valid attribute map.
                // Keep counting, until we have 10, then break the loop.
                validatedAttribute.put((String) key, (String) (value));
                // Stops once 10 entries are kept. Which 10 depends on the HashMap's iteration
                // order, which is unspecified.
                if(validatedAttribute.size() >= 10) {
                    break;
                }
            }

            // Send the analytics event
            CognitoTrackManager.instance(null).trackEvent(SKZ_PUBLISHER_ANALYTICS_EVENT, validatedAttribute, null);
        }
    }

    /**
     * Wrap over Lanravo.addMetadataForMatchInProgress(attributes, inAMatch); but explicitly for Unity SDK devs
     *
     * You may send up valid JSON to this function with the following format:
     *
     *  {
     *       key_name_1: val_name_1,
     *       key_name_2: val_name_2,
     *       ...
     *       key_name_N: val_name_N
     *  }
     *
     * Every value is converted to its string form. Anything after 10 pairs will be discarded.
     *
     * @param unityJSONString JSON string representing key-value mappings, up to 10
     * @param inAMatch whether the user is currently in a match
     * @throws JSONException if JSON string is malformed
     */
    public static void addMetadataForUnityMatchInProgress(String unityJSONString, boolean inAMatch) throws JSONException{

        HashMap<String, String> metaData = new HashMap<String, String>();
        // Malformed JSON throws JSONException here, before any event is sent.
        JSONObject metaDataJsonObject = new JSONObject(unityJSONString);
        Iterator<?> keys = metaDataJsonObject.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            // getString turns numbers and booleans into text. Example: 5 becomes "5".
            String value = metaDataJsonObject.getString(key);
            metaData.put(key, value);
        }

        // Pass to default method
        Lanravo.addMetadataForMatchInProgress(metaData, inAMatch);

    }

    /**
     * Get version short
     *
     * @return String
     */
    public static String SDKVersionShort() {
        return "20.1.8.13";
    }

    /**
     * Gets the currently logged in username
     * May return an empty string if not logged in
     * @param activity context of activity
     * @return String username name
     */
    public static String currentUserDisplayName(Activity activity) {
        Context appContext = activity.getApplicationContext();
        LanravoUserPreferences prefUser = LanravoUserPreferences.instance(appContext);
        User user = prefUser.getUser();

        // Returns an empty string rather than null when no user is stored.
        return null == user ? "" : user.getUsername();
    }

    /**
     * Returns metadata of the current player in a match
     * @param activity context of activity
     * @return {@link Player} player
     */
    public static Player player(Activity activity) {
        LanravoUserPreferences prefUser = LanravoUserPreferences.instance(activity);
        User user = prefUser.getUser();
        // Returns null when no match is in progress.
        return null == LanravoContext.getCurrentMatch() ? null : LanravoContext.getCurrentMatch().getPlayerByUser(user);
    }

    /**
     * Returns non-sensitive player details
     * @param activity context of activity
     * @return {@link com.lanravo.LanravoPlayer} player
     */
    public static LanravoPlayer getPlayerDetails(Activity activity) {
        LanravoUserPreferences prefUser = LanravoUserPreferences.instance(activity);
        User user = prefUser.getUser();
        return new LanravoPlayer(user);
    }

    /**
     * Get the current match info as JSON
     * @param activity context of activity
     * @return String match info
     */
    private static String getMatchInfoJsonString (Activity activity) {
        // This uses a plain Gson rather than GSON, so JSON keys keep the Java field spelling
        // instead of lower_case_with_underscores.
        return new Gson().toJson(getMatchInfo(activity));
    }

    /**
     * Reads a value from the application's manifest metadata
     *
     * @param name The name of the metadata value to get
     * @param activity The activity we will use to get publisher data
     * @return The publisher-defined metadata value for the given name
     */
    private static String getMetadata(String name, Activity activity){
        String metaData = null;

        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            // The result is null when the app has no metadata bundle, lacks the key, or the lookup
            // fails.
            if(ai.metaData != null) {
                Object metaDataObjectValue = ai.metaData.get(name);
                if(metaDataObjectValue != null) {
                    // Non-string metadata is turned into text. A manifest boolean true becomes
                    // "true".
                    metaData = String.valueOf(metaDataObjectValue);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // App will always have package name
            ContraUtils.log(
                    "Lanravo",
                    "e",
                    e,
                    "Could not get metadata with name " + name);
        }
        return metaData;
    }

    /**
     * Get server URL
     * First checks LanravoPreferences for a stored server URL. Otherwise,
     * uses the "lanravo_production" manifest metadata to choose between the production and sandbox URL.
     *
     * @param activity The activity we will use to get publisher data
     * @return url
     */
    private static String getServerUrl(Activity activity){
        LanravoPreferences pGlobal = LanravoPreferences.instance(activity);
        String url = pGlobal.getServerUrl();

        // A stored URL wins. Only a null or empty one falls back to the manifest flag.
        if(url == null || url.equals("")){
            // parseBoolean is true only for "true" in any case. A missing flag gives null, which
            // picks sandbox.
            if(Boolean.parseBoolean(getMetadata("lanravo_production", activity)))
            {
                url = "https://ts.gaming-platform.example";
            }
            else
            {
                url = "https://sandbox.gaming-platform.example";
            }
        }
        return url;
    }

    /**
     * A flag to determine whether to block devices.
     *
     * @param activity The activity we will use to get publisher data
     * @return true when the production server is used
     */
    private static boolean shouldBlockDevice(Activity activity){
        // Exact string equality, so a stored URL that differs only by a trailing slash does not
        // count as production.
        return getServerUrl(activity).equals("https://ts.gaming-platform.example");
    }

    private static void finalizeMatch() {
        // Clears everything tied to one match. The next match starts with no current match, no
        // start flag and fresh heartbeat settings.
        LanravoContext.clearCurrentMatch();
        calledStartMatch = false;
        heartbeatPreferences = null;
    }

    /**
     * Checks whether the device appears to be rooted. Emulators are never reported as rooted.
     *
     * @return boolean value to check whether user has root access or not!
     */
    private static boolean isDeviceRooted() {
        Log.w("Root", "isEmulator " + AppUtils.isEmulator() + " root1: " + checkRootMethod1() +
                " root2: " + checkRootMethod2() + " root 3 " + checkRootMethod3());
        if(AppUtils.isEmulator()) return false;
        // Emulators always pass. On a device, any single check reporting root is enough.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        Log.w("Root", "Build Tags: " + buildTags);
        // Build tags containing "test-keys" count as rooted. Null tags do not.
        return null != buildTags && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su" };
        for (String path : paths) {
            if (new File(path).exists()){
                Log.w("Root", "checkRootMethod2 failed: " + path);
                // The first existing path is enough, and the remaining paths are not checked.
                return true;
            }
        }
        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        boolean rootDetected;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line from which counts as su being found.
            rootDetected = (in.readLine() != null);
        } catch (Throwable t) {
            // If the command cannot run, the device is treated as not rooted.
            rootDetected = false;
        } finally {
            // The child process is destroyed even when reading fails.
            if (process != null) process.destroy();
        }
        return rootDetected;
    }

    private static class HeartbeatPreferences {

        long heartbeatTimestamp;

        Integer heartbeatSeconds;

        boolean enabled;
        String heartbeatStatus;

        /**
         * Settings are read once, on the first score update of a match. finalizeMatch drops this
         * object, so the next match reads them again.
         */
        HeartbeatPreferences(Activity activity) {
            LanravoPreferences preferences = LanravoPreferences.instance(activity);

            // Validate status
            heartbeatStatus = preferences.getSetting(GameSetting.HEARTBEAT_STATUS);
            // "OFF" always disables the heartbeat. "CASH" enables it only when the current
            // tournament is a cash one. Any other status, including a missing one, enables it.
            enabled = (!"CASH".equals(heartbeatStatus) || LanravoContext.getCurrentTournament().isCash())
                    && !"OFF".equals(heartbeatStatus);

            // Config
            heartbeatSeconds = Integer.parseInt(preferences.getSetting(GameSetting.HEARTBEAT_SECONDS));
            // Zero means nothing has been sent yet in this match, so the first interval check
            // always passes.
            heartbeatTimestamp = 0;
        }

        boolean shouldSendHeartbeat(long now) {
            // Both sides are in milliseconds. Example: with heartbeatSeconds 30 and a last send at
            // 100000, a call at 125000 is skipped (25000 < 30000) and a call at 130000 sends. The
            // starting timestamp of 0 lets the first call of a match send.
            return (now - heartbeatPreferences.heartbeatTimestamp >= heartbeatPreferences.heartbeatSeconds * 1000);
        }
    }
}
