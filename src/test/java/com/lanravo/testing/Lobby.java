/*
 * Builds the maps that the JS lobby passes to the native versus manager, and runs the join from a
 * separate thread in a Robolectric test. tournament and match produce React Native WritableMaps
 * with snake_case keys and numeric ids as doubles. match embeds two player maps built by player,
 * with the current user first. join hands both maps to
 * ReactVersusManagerModule.passControlToPublisherForJoin while the test's Host runs the main
 * looper. Build the tournament first and pass its id to match, so the match's tournament_id agrees
 * with it.
 */
package com.lanravo.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.activity.HomeActivity;
import com.lanravo.model.User;
import com.lanravo.react.ReactVersusManagerModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the JS lobby's part in a match start: builds the tournament and match maps that
 * matchmaking hands over (the server's snake_case keys, numbers as doubles) and passes control to
 * the game through SKZReactVersusManager, as the home screen's JS does.
 */
public class Lobby {

    /** The player ids of the current user and of the opponent, and the opponent's user id. */
    public static final String PLAYER = "7001", OPPONENT_PLAYER = "7002", OPPONENT_USER = "9001";
    /**
     * The match uses these seeds in two places: the first entry (4242) becomes random_number_seed,
     * and all three, in order, become random_number_seeds. Reordering the array therefore changes
     * the single seed too.
     */
    public static final int[] SEEDS = {4242, 17, 99};

    /**
     * The id arrives as a string and is parsed to double, so non-numeric text throws
     * NumberFormatException. sync sets both the name and is_synchronous, so the two always agree.
     */
    public static WritableMap tournament(String id, boolean sync) {
        WritableMap tournament = Arguments.createMap();
        tournament.putDouble("id", Double.parseDouble(id));
        tournament.putString("name", sync ? "Head to Head Live" : "Daily Duel");
        tournament.putString("description", "Highest score wins");
        tournament.putDouble("cash_fee", 0);
        tournament.putDouble("z_fee", 10);
        tournament.putDouble("max_players", 2);
        tournament.putBoolean("is_cash", false);
        tournament.putBoolean("is_synchronous", sync);
        // The key is kept with an explicit null value rather than left out of the map.
        tournament.putNull("tutorial_image_url");
        return tournament;
    }

    /** A PENDING match of the user against one opponent, seeded for the Mersenne Twister. */
    public static WritableMap match(String id, String tournamentId, User user) {
        WritableMap match = Arguments.createMap();
        match.putString("id", id);
        match.putString("name", "Match " + id);
        // tournamentId must parse as a number and should be the same id given to tournament, so
        // that the two maps refer to each other.
        match.putDouble("tournament_id", Double.parseDouble(tournamentId));
        match.putString("category", "PENDING");
        match.putString("type", "STANDARD");
        match.putString("started_at", "2026-08-01T12:00:00Z");
        match.putNull("finished_at");
        match.putBoolean("is_rematch", false);
        match.putBoolean("can_challenge_rematch", false);
        WritableMap share = Arguments.createMap();
        share.putNull("replay_url");
        match.putMap("share", share);
        match.putString("random_number_strategy", "MERSENNE");
        // The single seed is SEEDS[0], so a reader of either the single-seed key or the seed array
        // gets 4242 first.
        match.putDouble("random_number_seed", SEEDS[0]);
        WritableArray seeds = Arguments.createArray();
        // Each int is widened to a double for the bridge; for example, 17 becomes 17.0.
        for (int seed : SEEDS) {
            seeds.pushDouble(seed);
        }
        match.putArray("random_number_seeds", seeds);
        match.putBoolean("record_replay", true);
        match.putString("connect_token", "token-" + id);
        match.putString("matchmaker_match_id", "mm-" + id);
        WritableArray players = Arguments.createArray();
        // The current user always comes first, with player id PLAYER, and the opponent second.
        // user.getId() must be numeric text because player() parses it.
        players.pushMap(player(PLAYER, user.getId(), user.getUsername()));
        players.pushMap(player(OPPONENT_PLAYER, OPPONENT_USER, "Opponent"));
        match.putArray("players", players);
        // The rules array holds one rule, lanravo_difficulty, with value 3.0.
        WritableArray rules = Arguments.createArray();
        WritableMap rule = Arguments.createMap();
        rule.putString("name", "lanravo_difficulty");
        rule.putDouble("value", 3);
        rules.pushMap(rule);
        match.putArray("rules", rules);
        return match;
    }

    /**
     * Both id and userId go through Double.parseDouble, so each must be numeric text. The player
     * starts in state STARTED with score and position 0.
     */
    private static WritableMap player(String id, String userId, String name) {
        WritableMap player = Arguments.createMap();
        player.putDouble("id", Double.parseDouble(id));
        player.putDouble("user_id", Double.parseDouble(userId));
        player.putString("name", name);
        player.putString("state", "STARTED");
        player.putDouble("score", 0);
        player.putDouble("position", 0);
        return player;
    }

    /**
     * Calls passControlToPublisherForJoin on a JS thread, as React Native calls module methods,
     * and meanwhile runs the main looper, granting screen capture when the SDK asks for it.
     */
    public static void join(Host host, final HomeActivity home, final WritableMap tournament, final WritableMap match) throws Exception {
        // A one-slot array lets the anonymous Runnable hand a Throwable back to the test thread,
        // because locals captured by an inner class must be effectively final.
        final Throwable[] failure = new Throwable[1];
        // The module call runs off the main thread on a thread named like React Native's JS queue
        // thread, as it would under the bridge.
        final Thread js = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every Throwable, errors included, is caught and stored, so a failure inside
                    // the module is not lost on the background thread.
                    Host.module(home, ReactVersusManagerModule.class).passControlToPublisherForJoin(tournament, match);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        }, "mqt_js");
        js.start();
        // The test thread runs the main looper while the JS thread works. The condition is polled
        // until the JS thread ends or 10000 ms pass.
        host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                // peek leaves the intent queued. It is removed from the queue only by
                // getNextStartedActivity below, and only when it matches the screen capture
                // request.
                Intent next = shadowOf(host.app).peekNextStartedActivity();
                // filterEquals ignores extras, so a freshly created capture intent matches the one
                // that was started.
                if (next != null && next.filterEquals(screenCaptureIntent(home))) {
                    System.out.println("[grant] screen capture");
                    // Delivers RESULT_OK to the home activity for the intent just taken off the
                    // queue, along with an intent whose action is screen-capture-grant.
                    shadowOf(home).receiveResult(shadowOf(host.app).getNextStartedActivity(), Activity.RESULT_OK, new Intent("screen-capture-grant"));
                }
                // The wait ends once the JS thread has returned.
                return !js.isAlive();
            }
        }, 10000);
        // Rethrows the module's failure on the test thread, wrapped so that the original cause
        // stays in the stack trace.
        if (failure[0] != null) {
            throw new AssertionError("passControlToPublisherForJoin failed", failure[0]);
        }
    }

    /**
     * Asks MediaProjectionManager for a new capture intent on each call. The intent is only
     * compared against started intents.
     */
    private static Intent screenCaptureIntent(Context context) {
        return ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
    }
}
