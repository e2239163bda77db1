package com.lanravo;

import android.app.Activity;

import com.lanravo.sync.YojimboSyncBridge;

/**
 * How a game takes part in a real-time (sync) match: it registers a SyncDelegate, which then hears
 * the opponent's data and the connection and completion events. Events that arrive while no
 * delegate is registered are queued by the sync bridge and delivered after registration.
 */
public class LanravoSync {

    /**
     * The callbacks of a sync match. Player ids are the opponents' sync player ids.
     */
    public interface SyncDelegate {
        void onOpponentHasLostConnection(long playerId);

        void onOpponentHasReconnected(long playerId);

        void onOpponentHasLeftMatch(long playerId);

        void onCurrentPlayerHasLostConnection();

        void onCurrentPlayerHasReconnected();

        void onCurrentPlayerHasLeftMatch();

        void onDidReceiveData(byte[] data);

        void onMatchCompleted();
    }

    /**
     * The delegate of a Unity game. Data from the opponent arrives wrapped and on the main thread;
     * the other events arrive as for any SyncDelegate, and so does data that was queued before the
     * delegate registered.
     */
    public interface UnitySyncDelegate extends SyncDelegate {
        void onDidReceiveData(UnitySyncDataWrapper data);
    }

    private static SyncDelegate sDelegate;

    /**
     * Registers the game's delegate, or unregisters it with null. With an activity, the events
     * queued while no delegate was registered are delivered shortly after.
     */
    public static void registerSyncDelegate(SyncDelegate delegate, Activity activity) {
        synchronized (LanravoSync.class) {
            sDelegate = delegate;
        }
        YojimboSyncBridge.registerSyncDelegate(activity);
    }

    public static synchronized SyncDelegate getDelegate() {
        return sDelegate;
    }
}
