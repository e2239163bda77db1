package com.lanravo.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.util.ContraUtils;

import java.util.UUID;

/**
 * Install attribution events (identity links, deposits, virtual purchases). No attribution
 * service is connected, so the tracker keeps its own state: an install id made once and kept in
 * the preferences file "lanravo_tracking", and counts of the events sent and skipped, which the
 * debug menu shows. Each event is logged.
 */
public class TrackManager {

    private static final String TAG = "TrackManager";

    private static final String PREFERENCES_NAME = "lanravo_tracking";
    private static final String KEY_TRACKER_ID = "trackerId";

    static final String DEPOSIT_EVENT = "Deposit";
    static final String VIRTUAL_PURCHASE_EVENT = "Virtual Purchase";

    private static boolean sInitialized;
    private static String sTrackerId;
    private static int sEventsAttempted;
    private static int sSkippedEvents;
    private static int sIdentityLinksMade;
    private static int sSkippedLinks;
    private static String sLastLinkedId;

    private TrackManager() {
    }

    /**
     * Starts the tracker once per process; later calls do nothing.
     */
    public static synchronized void initTracker(Context context) {
        if (sInitialized) {
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        String trackerId = prefs.getString(KEY_TRACKER_ID, null);
        if (trackerId == null) {
            trackerId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TRACKER_ID, trackerId).apply();
        }
        sTrackerId = trackerId;
        sInitialized = true;
        ContraUtils.log(TAG, "d", "Tracker initialized: " + trackerId);
    }

    /**
     * Links the install to a user. Skipped before {@link #initTracker} or without a user id.
     */
    public static synchronized void sendIdentityLinkEvent(String userId) {
        if (!sInitialized || userId == null || userId.length() == 0) {
            sSkippedLinks++;
            ContraUtils.log(TAG, "w", "Identity link skipped: " + userId);
            return;
        }
        sIdentityLinksMade++;
        sLastLinkedId = userId;
        ContraUtils.log(TAG, "d", "Identity link: " + userId);
    }

    public static void sendDepositAmountEvent(String amount) {
        sendEvent(DEPOSIT_EVENT, amount);
    }

    public static void sendVirtualPurchaseEvent(String value) {
        sendEvent(VIRTUAL_PURCHASE_EVENT, value);
    }

    private static synchronized void sendEvent(String name, String value) {
        sEventsAttempted++;
        if (!sInitialized) {
            sSkippedEvents++;
            ContraUtils.log(TAG, "w", "Event skipped, tracker not initialized: " + name + " " + value);
            return;
        }
        ContraUtils.log(TAG, "d", "Event: " + name + " " + value);
    }

    public static synchronized boolean getIsKochavaInitialized() {
        return sInitialized;
    }

    /**
     * The install id, or null before {@link #initTracker}.
     */
    public static synchronized String getKochavaID() {
        return sTrackerId;
    }

    public static synchronized int getEventsAttempted() {
        return sEventsAttempted;
    }

    public static synchronized int getSkippedEvents() {
        return sSkippedEvents;
    }

    public static synchronized int getIdentityLinksMade() {
        return sIdentityLinksMade;
    }

    public static synchronized int getSkippedLinks() {
        return sSkippedLinks;
    }

    public static synchronized String getLastLinkedId() {
        return sLastLinkedId;
    }
}
