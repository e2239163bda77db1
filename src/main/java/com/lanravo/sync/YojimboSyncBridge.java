/*
 * Bridges a native networking client, loaded through JNI, to the app's match screens and to the
 * game's LanravoSync delegate. connectClient resets the static session state, finds the local and
 * opponent ids in the match, shows a progress dialog and calls the native connect on a new thread.
 * Sync events then arrive through the SyncDelegate overrides of an instance, which pass each one
 * to the registered delegate. In some cases, while no delegate is registered or the game activity
 * is paused, they instead drop the event or wrap it in a Callable on a shared queue, which
 * processQueuedData drains on resume or 500 ms after registerSyncDelegate. Payloads with a lanravo
 * URI scheme are handled here as a round-trip probe, and startAnalytics runs main-thread loops
 * that feed those figures to an overlay. All state is static, so one match session is tracked at a
 * time; handleMatchCompleted and onMatchCompleted close it and disconnectClient tears down the
 * connection.
 */
package com.lanravo.sync;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lanravo.Lanravo;
import com.lanravo.LanravoSync;
import com.lanravo.UnitySyncDataWrapper;
import com.lanravo.activity.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.SyncOverlayView;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Instances only receive the sync callbacks; the event queue, ids and flags they read and write
 * are static fields shared with the static API.
 */
public class YojimboSyncBridge implements LanravoSync.SyncDelegate {

  static {
    // Loads the JNI library once, when the class is first initialized; every native method at the
    // bottom depends on it, and if the load fails, class initialization fails.
    System.loadLibrary("lanravo_yojimbo_jni");
  }

  // region Constants

  private static final String ON_OPPONENT_HAS_LOST_CONNECTION = "onOpponentHasLostConnection";
  /**
   * These values tag queued Callables and are matched by the switch in callSyncDelegateMethod, so
   * each must stay distinct from the others.
   */
  private static final String ON_OPPONENT_HAS_RECONNECTED = "onOpponentHasReconnected";
  private static final String ON_OPPONENT_HAS_LEFT_MATCH = "onOpponentHasLeftMatch";
  private static final String ON_CURRENT_PLAYER_HAS_LOST_CONNECTION = "on_current_player_has_lost_connection";
  private static final String ON_CURRENT_PLAYER_HAS_RECONNECTED = "on_current_player_has_reconnected";
  private static final String ON_CURRENT_PLAYER_HAS_LEFT_MATCH = "onCurrentPlayerHasLeftMatch";
  private static final String ON_DID_RECEIVE_DATA = "onDidReceiveData";
  private static final String ON_MATCH_COMPLETED = "onMatchCompleted";

  /**
   * Each limit below is read once from a client property in the second static block, where a
   * stored value of -1 selects the matching _DEFAULT.
   */
  private static final String PREGAME_DISCONNECT_TIME_ATTRIBUTE_KEY = "sync.versus.pregameAbortTimeout.millis";
  private static final int PREGAME_DISCONNECT_TIME;
  private static final int PREGAME_DISCONNECT_TIME_DEFAULT = 15000;

  private static final String MAX_DISCONNECT_TIME_ATTRIBUTE_KEY = "sync_max_disconnection_millis";
  private static final int MAX_DISCONNECT_TIME;
  /**
   * Used both as the reconnection window passed to connect_client and as the base for the
   * overlay's average disconnect time.
   */
  private static final int MAX_DISCONNECT_TIME_DEFAULT = 30000;

  private static final String TAG = "YOJIMBO_SYNC_BRIDGE";
  private static final String LANRAVO = "lanravo";

  private static final String ANALYTICS_INTERVAL_ATTRIBUTE_KEY = "sync_device_to_device_message_interval_millis";
  private static final int ANALYTICS_DELAY_MILLIS;
  /**
   * One interval serves the native analytics thread and the rescheduling of the JNI bridge probe.
   */
  private static final int ANALYTICS_DELAY_MILLIS_DEFAULT = 1000;

  private static final int MAX_DATA_LENGTH;
  private static final String MAX_DATA_LENGTH_ATTRIBUTE_KEY = "sync_max_message_size";
  /**
   * 32 * 1024 = 32768 bytes; sendData throws for any larger array, including the probe messages it
   * also carries.
   */
  private static final int MAX_DATA_LENGTH_DEFAULT = 32 * 1024;

  private static final String CONNECTING = "Connecting...";

  // endregion

  private static final String PREGAME_LOG = "Game Not Yet Registered: ";

  /**
   * Message given to the logged Throwable when the numeric exception code is 5.
   */
  private static final String ILLEGAL_ARGUMENT_EXCEPTION = "IllegalArgumentException";

  /**
   * Main-looper handler, created lazily by startAnalytics or handleMatchCompleted;
   * disconnectClient and onMatchCompleted check it for null because neither may have run.
   */
  private static Handler mHandler;
  /**
   * Kept from handleMatchCompleted until onMatchCompleted(true) runs it once and clears it.
   */
  private static Runnable mReportScoreRunnable;
  private static Runnable mJNIBridgeAnalyticsRunnable;
  /**
   * Armed for 60 s by handleMatchCompleted and cancelled by onMatchCompleted(boolean); if it fires
   * first, the client is disconnected.
   */
  private static Runnable mShutdownDefenseRunnable;

  /**
   * Overlay counters, reset by startAnalytics; the disconnect count grows on every current-player
   * connection loss, even one dropped before a delegate exists.
   */
  private static int mNumDisconnects;
  private static int mTotalGameDataSent;
  private static int mTotalMessagesSent;

  private static boolean mIsJNIBridgeAnalyticsEnabled;
  /**
   * Starts true so the first probe loop can run; disconnectClient clears it and
   * executePreConnectCleanup sets it again.
   */
  private static boolean mIsJNIBridgeAnalyticsRunning = true;
  private static boolean mIsInternalAnalyticsEnabled;
  private static boolean mIsClientAPIAnalyticsEnabled;

  private static long mMessageCreatedTimeMillis;
  private static long mMessageRoundTripLatencyMillis;

  /**
   * Latest tick and round-trip figures, each cleared after every overlay refresh, so 0 means
   * nothing new since the last one.
   */
  private static int mTickRateMillis;

  /**
   * -1 means unknown; connectClient aborts the match while the local id is still -1.
   */
  private static long mPlayerId;
  private static long mOpponentId;
  /**
   * Guards startMatch so the game is launched at most once per session.
   */
  private static boolean mDidStartMatch;
  /**
   * Once set, the overlay loop stops and onActivityPaused no longer reports pauses to native code.
   */
  private static boolean mPlayerHasSentMatchCompleted;
  /**
   * While true, current-player connection events and the current player leaving are queued instead
   * of delivered.
   */
  private static boolean mIsGameActivityPaused;

  // Filled from the native callback thread and drained on the main thread.
  private static Queue<Callable> mDataQueue = new ConcurrentLinkedQueue<Callable>();

  /**
   * Host and query key of the internal probe URI built by sendJNIBridgeMessage and read by
   * handleInternalOptions.
   */
  private static final String JNI_BRIDGE_ANALYTICS_MESSAGE = "jniBridgeAnalyticsMessage";
  private static final String SHOULD_FORWARD_MESSAGE = "shouldForwardMessage";

  static {
    int maxDisconnectTime = LanravoPreferences.getIntClientProperty(MAX_DISCONNECT_TIME_ATTRIBUTE_KEY);
    // For example, an unset property returns -1 and the limit becomes 30000 ms; any other value,
    // including 0, is used as given.
    MAX_DISCONNECT_TIME = (maxDisconnectTime == -1) ? MAX_DISCONNECT_TIME_DEFAULT : maxDisconnectTime;

    int pregameDisconnectTime = LanravoPreferences.getIntClientProperty(PREGAME_DISCONNECT_TIME_ATTRIBUTE_KEY);
    PREGAME_DISCONNECT_TIME = (pregameDisconnectTime == -1) ? PREGAME_DISCONNECT_TIME_DEFAULT : pregameDisconnectTime;

    int analyticsDelayMillis = LanravoPreferences.getIntClientProperty(ANALYTICS_INTERVAL_ATTRIBUTE_KEY);
    ANALYTICS_DELAY_MILLIS = (analyticsDelayMillis == -1) ? ANALYTICS_DELAY_MILLIS_DEFAULT : analyticsDelayMillis;

    int maxDataLength = LanravoPreferences.getIntClientProperty(MAX_DATA_LENGTH_ATTRIBUTE_KEY);
    MAX_DATA_LENGTH = (maxDataLength == -1) ? MAX_DATA_LENGTH_DEFAULT : maxDataLength;

    // Round-trip probe: each run sends a message that the other side echoes back, which lets
    // handleInternalOptions measure the latency.
    mJNIBridgeAnalyticsRunnable = new Runnable() {
      @Override
      public void run() {
        if (mIsJNIBridgeAnalyticsRunning) {
          // Stamps the send time before the probe goes out so the echo handler can measure the
          // round trip. The runnable keeps rescheduling itself only while
          // mIsJNIBridgeAnalyticsRunning stays true.
          mMessageCreatedTimeMillis = new Date().getTime();
          sendJNIBridgeMessage(true);
          mHandler.postDelayed(this, ANALYTICS_DELAY_MILLIS);
        }
      }
    };

    // Last-resort teardown when the completion handshake never finishes.
    mShutdownDefenseRunnable = new Runnable() {
      @Override
      public void run() {
        disconnectClient();
      }
    };
  }

  /**
   * Expects a match holding at least two players with numeric ids and a non-null tournament; the
   * native connect result comes back on a worker thread.
   */
  public static void connectClient(final Match match, final Tournament tournament) {
    // Runs first so ids and flags from an earlier match can't leak into this one; a failed id
    // lookup below therefore leaves -1.
    executePreConnectCleanup();

    final LanravoPreferences prefs = LanravoPreferences.instance(HomeActivity.getHomeActivity());

    set_yojimbo_logging_enabled(prefs.getYojimboLoggingStatus());
    setAnalyticsStatus();

    // The dialog stays up until startMatch or handlePregameAbort dismisses it.
    ProgressModalDialog.show(CONNECTING, HomeActivity.getHomeActivity().getSupportFragmentManager());

    assignGlobalPlayerIdFields(match);

    // Still -1 when the match is null, has fewer than two players, no player is the current user,
    // or that player's id is not a number.
    if (mPlayerId == -1) {
      handlePregameAbort(true);
      return;
    } else {
      // Drops events queued during an earlier session so they are never delivered to this match's
      // delegate.
      if (mDataQueue != null) {
        mDataQueue.clear();
      }
    }

    String connectTokenTemp = match.getConnectToken();
    // An empty token becomes null, so native code sees either null or a non-empty token.
    if (connectTokenTemp == null || connectTokenTemp.equals("")) {
      connectTokenTemp = null;
    }

    final String localSyncServerUrl = prefs.getLocalSyncServerUrl();
    // For example, local server enabled with URL "" gives null, so native code picks its own
    // server; enabled with a non-empty URL passes that URL.
    final String serverUrl = prefs.useLocalSyncServer() && !"".equals(localSyncServerUrl) ? localSyncServerUrl : null;

    final String connectToken = connectTokenTemp;

    new Thread(new Runnable() {
      @Override
      public void run() {
        // Gives this worker thread a Looper, which Android needs before any Handler can be created
        // on it.
        Looper.prepare();

        boolean isSuccess = connect_client(
            connectToken,
            match.getMatchmakerMatchId(),
            String.valueOf(mPlayerId),
            tournament.getMaxPlayers(),
            PREGAME_DISCONNECT_TIME,
            MAX_DISCONNECT_TIME,
            serverUrl);
        if (!isSuccess) {
          contraUtilsLog(TAG, "e", "connect_client failed");
          // A failed connect is treated as a forced abort, so the match is aborted rather than
          // scored.
          handlePregameAbort(true);
        }
      }
    }).start();
  }

  private static void executePreConnectCleanup() {
    mOpponentId = -1;
    mPlayerId = -1;
    mDidStartMatch = false;
    mPlayerHasSentMatchCompleted = false;
    mIsGameActivityPaused = false;
    mMessageCreatedTimeMillis = 0;
    mMessageRoundTripLatencyMillis = 0;
    mTickRateMillis = 0;
    // The probe flag is reset here, so a disconnect from a previous match doesn't stop this
    // match's probe loop.
    mIsJNIBridgeAnalyticsRunning = true;
  }

  /**
   * Safe to call more than once; it is also what the shutdown defense and handlePregameAbort use
   * to end the session.
   */
  public static void disconnectClient() {
    disconnect_client();
    // Ends the bridge probe loop; the next connect sets the flag again.
    mIsJNIBridgeAnalyticsRunning = false;
    if (mHandler != null) {
      mHandler.removeCallbacks(mJNIBridgeAnalyticsRunnable);
    }
    // Passes nulls to LanravoSync so the previous delegate is not kept registered after the
    // session ends.
    LanravoSync.registerSyncDelegate(null, null);
    if (mDataQueue != null) {
      mDataQueue.clear();
    }
  }

  /**
   * Maps the stored status to flags: -1 enables all three kinds, 1 client API only, 2 internal
   * only, 3 JNI bridge only, and any other value none.
   */
  private static void setAnalyticsStatus() {
    mIsInternalAnalyticsEnabled = false;
    mIsClientAPIAnalyticsEnabled = false;
    mIsJNIBridgeAnalyticsEnabled = false;
    LanravoPreferences preferences = LanravoPreferences.instance();

    switch (preferences.getSyncAnalyticsStatus()) {
      case -1:
        mIsInternalAnalyticsEnabled = true;
        mIsClientAPIAnalyticsEnabled = true;
        mIsJNIBridgeAnalyticsEnabled = true;
        break;

      case 1:
        mIsClientAPIAnalyticsEnabled = true;
        break;

      case 2:
        mIsInternalAnalyticsEnabled = true;
        break;

      case 3:
        mIsJNIBridgeAnalyticsEnabled = true;
        break;

      default:
        break;
    }

  }

  /**
   * Each player that is not the current user overwrites mOpponentId, so with three or more players
   * the last such player in the list wins; ids that fail to parse become -1.
   */
  private static void assignGlobalPlayerIdFields(Match match) {
    if (match != null) {
      List<Player> players = match.getPlayers();
      if (players != null && players.size() >= 2) {
        for (Player player : players) {
          if (player.getUserId().equals(LanravoPreferences.instance().getCurrentUserId())) {
            mPlayerId = getLongPlayerId(player.getId());
          } else {
            mOpponentId = getLongPlayerId(player.getId());
          }
        }
      }
    }
  }

  /**
   * With force, or when the current player has no reconnection time left, the match is aborted;
   * otherwise the opponent ran out of time and a score of 1 is reported for this player.
   */
  private static void handlePregameAbort(boolean force) {
    setSyncCompleted();

    final HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity != null) {
      if (force || getTimeLeftForReconnection(mPlayerId) == 0) {
        contraUtilsLog("handlePregameAbort: " + (force ? "forceAbort" : "max_disconnect reached for current client"));
        Lanravo.abortMatch(homeActivity);
      } else {
        contraUtilsLog("handlePregameAbort: max_disconnect reached for opponent");
        Lanravo.reportScore(homeActivity, BigDecimal.valueOf(1));
      }

      // Disconnects after reporting, so the abort or score is sent before the delegate and queue
      // are cleared.
      disconnectClient();

      ProgressModalDialog.dismiss(homeActivity.getSupportFragmentManager());
    }
  }

  /**
   * Returns -1 for null or non-numeric ids, the same value that marks an unknown player.
   */
  private static long getLongPlayerId(String stringPlayerId) {
    long longPlayerId = -1;
    try {
      longPlayerId = Long.parseLong(stringPlayerId);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return longPlayerId;
  }

  /**
   * Marks completion first so pauses stop reaching native code, then resumes to flush queued
   * events, stores the score runnable, tells the server, and arms the 60 s shutdown defense.
   */
  public static void handleMatchCompleted(Runnable runnable) {
    mPlayerHasSentMatchCompleted = true;
    onActivityResumed();
    mReportScoreRunnable = runnable;
    send_match_completed();
    stop_analytics();
    if (mHandler == null) {
      mHandler = new Handler(Looper.getMainLooper());
    }
    mHandler.postDelayed(mShutdownDefenseRunnable, 60000);
  }

  /**
   * Does nothing once the match has started or when there is no home activity.
   */
  private static void startMatch() {
    final HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (!mDidStartMatch && homeActivity != null) {
      mDidStartMatch = true;
      GameActivityDelegate.setSyncMatchInProgress();
      ProgressModalDialog.dismiss(homeActivity.getSupportFragmentManager());
      GameUtils.startGame(homeActivity);
    }
  }

  /**
   * Native analytics starts with the interval when client API analytics are on, and with 0 when
   * only internal ones are; with only JNI bridge analytics, native code is skipped, and with none
   * the method returns.
   */
  public static void startAnalytics() {
    if (mIsInternalAnalyticsEnabled && mIsClientAPIAnalyticsEnabled) {
      start_internal_thread_analytics(true, ANALYTICS_DELAY_MILLIS);
    } else if (mIsClientAPIAnalyticsEnabled) {
      start_internal_thread_analytics(false, ANALYTICS_DELAY_MILLIS);
    } else if (mIsInternalAnalyticsEnabled) {
      start_internal_thread_analytics(true, 0);
    } else if (!mIsJNIBridgeAnalyticsEnabled) {
      return;
    }
    if (mHandler == null) {
      mHandler = new Handler(Looper.getMainLooper());
    }
    if (mIsJNIBridgeAnalyticsEnabled) {
      mHandler.post(mJNIBridgeAnalyticsRunnable);
    }

    // Counters restart here, so the overlay shows totals for this analytics run only.
    mNumDisconnects = 0;
    mTotalGameDataSent = 0;
    mTotalMessagesSent = 0;
    final SyncOverlayView syncOverlay = SyncOverlayView.getInstance();

    // Overlay loop: refreshes every 100 ms on the main thread and stops once completion is sent or
    // received, or when no overlay exists.
    mHandler.post(new Runnable() {
      public void run() {
        if (syncOverlay == null || mPlayerHasSentMatchCompleted) {
          return;
        }

        synchronized (syncOverlay) {
          long timeLeft = getTimeLeftForReconnection(getCurrentPlayerId());
          double avgDisconnectTime = 0.0;
          if (mNumDisconnects != 0) {
            // For example, a 30000 ms window with 18000 ms left after 3 disconnects gives 12000 /
            // 3 = 4000 ms, shown as 4.0 s.
            avgDisconnectTime = (MAX_DISCONNECT_TIME - timeLeft) / mNumDisconnects;
          }

          SyncOverlayView.SyncOverlayData syncData = SyncOverlayView.SyncOverlayData.Builder.getInstance()
              .serverIp((get_client_address_type() == 2) ? "IPv6" : "IPv4")
              .sleepInterval(get_exchange_interval())
              .lastTickRate(mTickRateMillis)
              .lastRoundTrip((int) mMessageRoundTripLatencyMillis)
              .totalGameDataSent(mTotalGameDataSent)
              .totalMessagesSent(mTotalMessagesSent)
              .numDisconnects(mNumDisconnects)
              .avgDisconnectTime(avgDisconnectTime / 1000.0)
              .disconnectTimeLeft(timeLeft / 1000)
              .serverTime(getServerTime())
              .create();
          syncOverlay.updateOverlay(syncData);

          // Clears the figures after they are shown, so stale values don't linger between reports.
          resetAnalyticsLatency();

          mHandler.postDelayed(this, 100);
        }
      }
    });
  }

  private static void resetAnalyticsLatency() {
    mMessageRoundTripLatencyMillis = 0;
    mTickRateMillis = 0;
  }

  public static void setTickRateMillis(int tickRateMillis) {
    mTickRateMillis = tickRateMillis;
  }

  public static void setMessageRoundTripLatencyMillis(long messageRoundTripLatencyMillis) {
    mMessageRoundTripLatencyMillis = messageRoundTripLatencyMillis;
  }

  /**
   * Reported to native code only during a started match that has not completed.
   */
  public static void onActivityPaused() {
    if (mDidStartMatch && !mPlayerHasSentMatchCompleted) {
      mIsGameActivityPaused = true;
      set_game_activity_paused(true);
    }
  }

  /**
   * Unlike pausing, resuming ignores completion, so handleMatchCompleted can use it to flush the
   * queue.
   */
  public static void onActivityResumed() {
    if (mDidStartMatch) {
      mIsGameActivityPaused = false;
      set_game_activity_paused(false);
      processQueuedData();
    }
  }

  private static void contraUtilsLog(String message) {
    ContraUtils.log(TAG, "d", message);
  }

  private static void contraUtilsLog(String tag, String type, String message) {
    ContraUtils.log(tag, type, message);
  }

  /**
   * Maps the numeric exception code to a name for the logged Throwable; codes other than 5 give an
   * empty message.
   */
  private static void contraUtilsLog(String tag, String type, int exception, String message) {
    String excep = "";
    switch (exception) {
      case 5:
        excep = ILLEGAL_ARGUMENT_EXCEPTION;
        break;
    }

    ContraUtils.log(tag, type, new Throwable(excep), message);
  }

  public static boolean isMatchCompleted() {
    return is_match_completed();
  }

  /**
   * Throws before counting or sending when data is longer than MAX_DATA_LENGTH; otherwise it adds
   * the length and one message to the overlay totals.
   */
  public static void sendData(@NonNull byte[] data) {
    if (data.length > MAX_DATA_LENGTH) {
      throw new IllegalArgumentException("LanravoException: sendData failed: passed data " +
          "exceeded MAX_DATA_LENGTH (" + MAX_DATA_LENGTH + ")");
    }
    mTotalGameDataSent += data.length;
    ++mTotalMessagesSent;
    send_game_data(data, data.length);
  }

  public static int getConnectedPlayerCount() {
    return get_connected_player_count();
  }

  public static long getCurrentPlayerId() {
    return mPlayerId;
  }

  public static long getOpponentPlayerId() {
    return mOpponentId;
  }

  public static double getServerTime() {
    return get_server_time();
  }

  /**
   * handlePregameAbort treats a result of 0 for the current player as its window having run out.
   */
  public static long getTimeLeftForReconnection(long playerId) {
    return get_remaining_reconnect_time(playerId);
  }

  /**
   * Without a delegate this event is logged and dropped, not queued, and it is not held back while
   * paused.
   */
  @Override
  public void onOpponentHasLostConnection(long playerId) {
    synchronized (LanravoSync.class) {
      if (LanravoSync.getDelegate() == null) {
        contraUtilsLog(PREGAME_LOG + "onOpponentHasLostConnection dropped");
        return;
      }
      LanravoSync.getDelegate().onOpponentHasLostConnection(playerId);
    }
  }

  @Override
  public void onOpponentHasReconnected(long playerId) {
    synchronized (LanravoSync.class) {
      if (LanravoSync.getDelegate() == null) {
        contraUtilsLog(PREGAME_LOG + "onOpponentHasReconnected dropped");
        return;
      }
      LanravoSync.getDelegate().onOpponentHasReconnected(playerId);
    }
  }

  /**
   * Before the match starts with no delegate, this ends the session by scoring for the current
   * player; after the start it is queued until a delegate exists; pausing does not hold it back.
   */
  @Override
  public void onOpponentHasLeftMatch(long playerId) {
    setSyncCompleted();
    synchronized (LanravoSync.class) {
      if (LanravoSync.getDelegate() == null && !mDidStartMatch) {
        handlePregameAbort(false);
      } else if (LanravoSync.getDelegate() == null) {
        addCallableToQueue(ON_OPPONENT_HAS_LEFT_MATCH, playerId);
      } else {
        LanravoSync.getDelegate().onOpponentHasLeftMatch(playerId);
      }
    }
  }

  /**
   * The disconnect is counted before the delegate check, so the overlay average includes losses
   * before a delegate is registered.
   */
  @Override
  public void onCurrentPlayerHasLostConnection() {
    ++mNumDisconnects;
    synchronized (LanravoSync.class) {
      if (LanravoSync.getDelegate() == null) {
        contraUtilsLog(PREGAME_LOG + "onCurrentPlayerHasLostConnection dropped");
      } else if (mIsGameActivityPaused) {
        addCallableToQueue(ON_CURRENT_PLAYER_HAS_LOST_CONNECTION);
      } else {
        LanravoSync.getDelegate().onCurrentPlayerHasLostConnection();
      }
    }
  }

  @Override
  public void onCurrentPlayerHasReconnected() {
    synchronized (LanravoSync.class) {
      if (LanravoSync.getDelegate() == null) {
        contraUtilsLog(PREGAME_LOG + "onCurrentPlayerHasReconnected dropped");
      } else if (mIsGameActivityPaused) {
        addCallableToQueue(ON_CURRENT_PLAYER_HAS_RECONNECTED);
      } else {
        LanravoSync.getDelegate().onCurrentPlayerHasReconnected();
      }
    }
  }

  /**
   * With no delegate before the match starts, this aborts or scores via handlePregameAbort;
   * otherwise it is queued while there is no delegate or the game is paused.
   */
  @Override
  public void onCurrentPlayerHasLeftMatch() {
    setSyncCompleted();
    synchronized (LanravoSync.class) {
      if (LanravoSync.getDelegate() == null && !mDidStartMatch) {
        handlePregameAbort(false);
      } else if (LanravoSync.getDelegate() == null || mIsGameActivityPaused) {
        addCallableToQueue(ON_CURRENT_PLAYER_HAS_LEFT_MATCH);
      } else {
        LanravoSync.getDelegate().onCurrentPlayerHasLeftMatch();
      }
    }
  }

  @Override
  public void onDidReceiveData(@NonNull byte[] data) {
    // Decodes with the platform default charset only to test for the internal scheme; the original
    // bytes are what the delegate receives.
    String dataString = new String(data);
    // Any payload whose URI scheme is "lanravo", in any case, is consumed here and never reaches
    // the game delegate.
    if (isLanravoInternal(dataString)) {
      parseInternalOptions(dataString);
    } else {
      synchronized (LanravoSync.class) {
        if (LanravoSync.getDelegate() == null) {
          addCallableToQueue(ON_DID_RECEIVE_DATA, data);
        } else {
          // A Unity delegate gets the data on the main thread, wrapped in UnitySyncDataWrapper.
          if (LanravoSync.getDelegate() instanceof LanravoSync.UnitySyncDelegate) {
            handleUnityDidReceiveData(data);
          } else {
            LanravoSync.getDelegate().onDidReceiveData(data);
          }

        }
      }
    }
  }

  private static boolean isLanravoInternal(String dataString) {
    boolean isInternal = false;
    Uri uri = Uri.parse(dataString);
    if (uri != null) {
      String scheme = uri.getScheme();
      if (scheme != null && scheme.equalsIgnoreCase(LANRAVO)) {
        isInternal = true;
      }
    }
    return isInternal;
  }

  private static void parseInternalOptions(String dataString) {
    Uri uri = Uri.parse(dataString);
    String action = uri.getHost();
    Set<String> parameterNames = uri.getQueryParameterNames();
    HashMap<String, String> options = new HashMap<>();
    for (String parameterName : parameterNames) {
      options.put(parameterName, uri.getQueryParameter(parameterName));
    }
    handleInternalOptions(action, options);
  }

  /**
   * "true" marks a probe from the other side, answered with a "false" echo; "false" marks the echo
   * of this client's probe, so the elapsed time is the round trip, e.g. sent at 1000, back at 1045
   * gives 45 ms.
   */
  private static void handleInternalOptions(String action, HashMap<String, String> options) {
    switch (action) {
      case JNI_BRIDGE_ANALYTICS_MESSAGE:
        if (options.containsKey(SHOULD_FORWARD_MESSAGE)) {
          String shouldForwardMessage = options.get(SHOULD_FORWARD_MESSAGE);
          boolean lanravoInternalForwardAnalytics = shouldForwardMessage.equalsIgnoreCase("true");
          contraUtilsLog("LANRAVO_INTERNAL " + JNI_BRIDGE_ANALYTICS_MESSAGE + ": " + lanravoInternalForwardAnalytics);
          if (lanravoInternalForwardAnalytics) {
            sendJNIBridgeMessage(false);
          } else {
            mMessageRoundTripLatencyMillis = new Date().getTime() - mMessageCreatedTimeMillis;
          }
        }
        break;
    }
  }

  /**
   * The counters are lowered first so that sendData's increments cancel out, keeping probe traffic
   * out of the overlay totals.
   */
  private static void sendJNIBridgeMessage(boolean shouldForward) {
    String jniBridgeMessage = LANRAVO + "://" + JNI_BRIDGE_ANALYTICS_MESSAGE + "?" + SHOULD_FORWARD_MESSAGE + "=" + shouldForward;
    byte[] byteData = jniBridgeMessage.getBytes();
    mTotalGameDataSent -= byteData.length;
    --mTotalMessagesSent;
    sendData(byteData);
  }

  /**
   * Rechecks the delegate on the main thread because it may have changed since the post, and
   * queues the data if it is gone.
   */
  private void handleUnityDidReceiveData(@NonNull final byte[] data) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (LanravoSync.getDelegate() == null) {
          addCallableToQueue(ON_DID_RECEIVE_DATA, data);
        } else {
          ((LanravoSync.UnitySyncDelegate) LanravoSync.getDelegate())
              .onDidReceiveData(new UnitySyncDataWrapper(data));
        }
      }
    });
  }

  /**
   * Cancels the shutdown defense; if this client did not send completion, the delegate is told via
   * onMatchCompleted(), otherwise the stored score runnable runs once.
   */
  public void onMatchCompleted(boolean didSendMatchCompleted) {
    mPlayerHasSentMatchCompleted = true;
    GameActivityDelegate.cleanupSyncMatchState();
    setSyncCompleted();
    if (mHandler != null) {
      mHandler.removeCallbacks(mShutdownDefenseRunnable);
    }
    if (!didSendMatchCompleted) {
      onMatchCompleted();
    } else {
      if (mReportScoreRunnable != null) {
        mReportScoreRunnable.run();
        mReportScoreRunnable = null;
      }
    }
  }

  /**
   * No-op when there is no current tournament.
   */
  private static void setSyncCompleted() {
    Tournament tournament = LanravoContext.getCurrentTournament();
    if (tournament != null) {
      tournament.setSyncCompleted();
    }
  }

  /**
   * Queued without a delegate so the game still learns of completion once one is registered.
   */
  @Override
  public void onMatchCompleted() {
    synchronized (LanravoSync.class) {
      if (LanravoSync.getDelegate() == null) {
        contraUtilsLog(PREGAME_LOG + "onMatchCompleted queued");
        addCallableToQueue(ON_MATCH_COMPLETED);
      } else {
        LanravoSync.getDelegate().onMatchCompleted();
      }
    }
  }

  /**
   * Captures the event name, and below also its argument, so the call can be replayed later in
   * arrival order.
   */
  private void addCallableToQueue(final String caller) {
    mDataQueue.add(new Callable() {
      @Override
      public Object call() throws Exception {
        callSyncDelegateMethod(caller, null);
        return null;
      }
    });
  }

  private void addCallableToQueue(final String caller, final Object data) {
    mDataQueue.add(new Callable() {
      @Override
      public Object call() throws Exception {
        callSyncDelegateMethod(caller, data);
        return null;
      }
    });

  }

  /**
   * Only reached from processQueuedData, which checks that a delegate exists; an argument of the
   * wrong type or an unknown name does nothing.
   */
  private void callSyncDelegateMethod(String caller, Object data) {
    switch (caller) {
      case ON_OPPONENT_HAS_LOST_CONNECTION:
        if (data instanceof Long) {
          LanravoSync.getDelegate().onOpponentHasLostConnection((long) data);
        }
        break;
      case ON_OPPONENT_HAS_RECONNECTED:
        if (data instanceof Long) {
          LanravoSync.getDelegate().onOpponentHasReconnected((long) data);
        }
        break;
      case ON_OPPONENT_HAS_LEFT_MATCH:
        if (data instanceof Long) {
          LanravoSync.getDelegate().onOpponentHasLeftMatch((long) data);
        }
        break;
      case ON_CURRENT_PLAYER_HAS_LOST_CONNECTION:
        LanravoSync.getDelegate().onCurrentPlayerHasLostConnection();
        break;
      case ON_CURRENT_PLAYER_HAS_RECONNECTED:
        LanravoSync.getDelegate().onCurrentPlayerHasReconnected();
        break;
      case ON_CURRENT_PLAYER_HAS_LEFT_MATCH:
        LanravoSync.getDelegate().onCurrentPlayerHasLeftMatch();
        break;
      case ON_DID_RECEIVE_DATA:
        if (data instanceof byte[]) {
          LanravoSync.getDelegate().onDidReceiveData((byte[]) data);
        }
        break;
      case ON_MATCH_COMPLETED:
        LanravoSync.getDelegate().onMatchCompleted();
        break;
    }

  }

  /**
   * Does not register anything itself; with a non-null activity it drains the queue 500 ms later
   * on the main thread, and with null it does nothing.
   */
  public static void registerSyncDelegate(Activity activity) {
    if (activity != null) {
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          processQueuedData();
        }
      }, 500);
    }
  }

  /**
   * Each Callable is removed before it runs, so an exception drops only that event and the loop
   * continues; events added while draining are delivered in the same pass.
   */
  private static void processQueuedData() {
    if (LanravoSync.getDelegate() != null) {
      while (!mDataQueue.isEmpty()) {
        try {
          Callable callable = mDataQueue.remove();
          callable.call();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Returns false when the connection can't be started, which connectClient turns into a forced
   * abort.
   */
  private static native boolean connect_client(String connectionToken, String matchId, String userId,
                                               int maxPlayers, int pregameDisconnectTime, int maxDisconnectTime, String serverUrl);

  private static native void disconnect_client();

  private static native void send_game_data(byte[] data, int len);

  private static native void start_internal_thread_analytics(boolean enableLanravoInternalAnalyticsMessages, int interval);

  private static native void stop_analytics();

  private static native void send_match_completed();

  private static native boolean is_match_completed();

  private static native double get_server_time();

  private static native int get_connected_player_count();

  private static native void set_game_activity_paused(boolean isPaused);

  private static native int get_client_address_type();

  private static native int get_exchange_interval();

  private static native long get_remaining_reconnect_time(long userId);

  private static native void set_yojimbo_logging_enabled(boolean yojimboLoggingStatus);

}
