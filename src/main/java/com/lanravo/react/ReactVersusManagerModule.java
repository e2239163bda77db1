/*
 * Receives the join flow from React Native and hands control to the game.
 * passControlToPublisherForJoin records the tournament and match in LanravoContext, caches the
 * pending match and asks for screen-record permission. It then sends synchronous tournaments to
 * YojimboSyncBridge and all others through displayGameTutorial. That method shows at most one
 * tutorial fragment per join and otherwise runs the shared static game-start runnable, which reads
 * the tournament back from LanravoContext, so setCurrentMatch must happen first.
 */
package com.lanravo.react;

import android.support.v4.app.Fragment;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.activity.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.GameTutorialFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.ReportScoreUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandomUtils;

// This React versus module passes control to the game when joining a match
public class ReactVersusManagerModule extends ReactContextBaseJavaModule {
    private LanravoPreferences mPrefs;
    public static final String TAG = "ReactVersusManagerModule";
    public static final String SYNCHRONOUS = "synchronous";


    /**
     * Shared by every instance and by the static executeGameStartRunnable. It checks the
     * tournament again, so a synchronous tournament set in LanravoContext never reaches
     * GameUtils.startGame from here.
     */
    private static Runnable mGameStartRunnable = new Runnable() {
        @Override
        public void run() {
            Tournament tournament = LanravoContext.getCurrentTournament();
            if (tournament == null) {
                ContraUtils.log(TAG, "e", "mGameStartRunnable failed to executed: Tournament Not Found!");
                return;
            }
            if (tournament.isSynchronous()) {
                return; // Synchronous tournaments are not started here
            }
            GameUtils.startGame(HomeActivity.getHomeActivity());
            return;
        }
    };

    ReactVersusManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SKZReactVersusManager";
    }

    @ReactMethod
    public void seedRandomForJoin(ReadableMap matchIn) {
        // Builds a Match from the JavaScript map and passes it to LanravoRandomUtils.getInstance.
        Match match = Match.createFromReadableMap(matchIn);
        LanravoRandomUtils.getInstance(match);
    }

    @ReactMethod
    public void passControlToPublisherForJoin(ReadableMap tournament, ReadableMap matchIn) {
        // Always disconnect chat when passing control to the game
        LanravoModule.disconnectChat();

        // Both objects are built after chat is disconnected, so a join rejected by the null checks
        // below still leaves chat disconnected.
        Tournament resolvedTournament = Tournament.createFromReadableMap(tournament);
        Match match = Match.createFromReadableMap(matchIn);

        if (resolvedTournament == null) {
            throw new IllegalArgumentException("ReactVersusManagerModule: setCurrentMatch failed: Received null tournament object");
        }
        if (match == null) {
            throw new IllegalArgumentException("ReactVersusManagerModule: setCurrentMatch failed: Received null match object");
        }
        //  Set current match
        LanravoContext.setCurrentMatch(resolvedTournament, match);
        //  Cache as pending match
        ReportScoreUtils.setPendingMatch(HomeActivity.getHomeActivity());
        //  The replay stream needs the screen-capture grant; this blocks the JS thread until the
        //  player answers the prompt.
        HomeActivity.getHomeActivity().checkScreenRecordPermission();

        // Synchronous matches connect through the sync bridge and skip both the tutorial and the
        // game-start runnable.
        if (resolvedTournament.isSynchronous()) {
            YojimboSyncBridge.connectClient(match, resolvedTournament);
        } else {
            displayGameTutorial(resolvedTournament);
        }
    }

    /**
     * Does nothing and never invokes the callback.
     */
    @ReactMethod
    public void disableBackButton(Callback callback) {
        // No-op
    }

    /**
     * Does nothing and never invokes the callback, whatever the value of enable.
     */
    @ReactMethod
    public void setEnableNavBarGesture(boolean enable, Callback callback) {
        // No-op
    }

    @ReactMethod
    public void startLocationManager(ReadableMap getLocation, final Callback callback) {
        // Each call creates a new LocationUtils. The JavaScript callback is invoked with no
        // arguments when the location helper runs the Runnable, and a null callback is tolerated.
        LocationUtils locationUtils = new LocationUtils(getReactApplicationContext());

        locationUtils.startLocationUpdates(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.invoke();
                }
            }
        });
    }

    private void launchTutorialFragment(Fragment fragment) {
        // Adds the fragment by tag without a container view; commit schedules the transaction
        // rather than running it at once.
        HomeActivity.getHomeActivity().getHomeFragmentManager().beginTransaction().add(fragment, "TUTORIAL_FRAGMENT").commit();
    }

    // Shows a tutorial that hasn't been viewed yet, otherwise starts the game
    private void displayGameTutorial(Tournament tournament) {
        // Preferences are read using the current activity as the context.
        mPrefs = LanravoPreferences.instance(getCurrentActivity());
        GameTutorialFragment tutorialFragment;
        // The general game tutorial comes first and is shown once, tracked by a single flag. Next
        // comes the tournament's own tutorial image, once per tournament id, and otherwise the
        // game starts. Flags are set when the fragment is shown, and neither tutorial branch
        // starts the game itself. Example: the first join shows the game tutorial, a second join
        // to a tournament with an unseen image shows that image, and a third starts the game.
        if (HomeActivity.getHomeActivity().isTutorialExists() && !mPrefs.isGameTutorialViewed()) {
            tutorialFragment = GameTutorialFragment.newInstance(true );
            mPrefs.setGameTutorialViewed(true);
            launchTutorialFragment(tutorialFragment);
        } else if (tournament.getTutorialImageUrl() != null && !tournament.getTutorialImageUrl().equals("") && !mPrefs.isTournamentTutorialViewed(tournament.getId())) { // Tournament-specific tutorial image
            tutorialFragment = GameTutorialFragment.newInstance(true, tournament.getTutorialImageUrl());
            launchTutorialFragment(tutorialFragment);
            mPrefs.setTournamentTutorialViewed(tournament.getId(), true);
        } else {
            executeGameStartRunnable();
        }
    }


    /**
     * Public static entry point to the shared runnable, callable without a module instance.
     */
    public static void executeGameStartRunnable() {
        if (mGameStartRunnable == null) {
            ContraUtils.log(TAG, "e", "executeGameStartRunnable failed: Runnable Not Found!");
            return;
        }
        mGameStartRunnable.run();
    }
}
