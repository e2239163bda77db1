package com.lanravo.activity.home;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.util.LanravoPreferences;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Used to help handle push notifications (InAppNotification showing).
 */
class PushNotificationHelper {
    /**
     * FIFO of pending messages. Only mShowNotificationRunnable removes from it, one per run.
     */
    @NonNull
    @VisibleForTesting
    static Queue<PushMessage> mPushMessages = new LinkedList<>();

    @VisibleForTesting
    static Handler mNotificationsHandler = new Handler();

    @VisibleForTesting
    static InAppNotification mShowingNotification = null;

    @VisibleForTesting
    static Runnable mShowNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mPushMessages.isEmpty()) {
                showPushNotification(mPushMessages.remove());
                // If the queue is now empty, this call does nothing and the chain ends.
                handlePushNotifications(InAppNotification.DISPLAY_INTERVAL);
            }
        }
    };

    @VisibleForTesting
    static Runnable mClearNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            // A null value lets onPushAvailable show the next message with no delay.
            mShowingNotification = null;
        }
    };

    private static PushMessage mPushPendingDeepLink;
    @VisibleForTesting
    static String mChatRoom = "";

    private static final String ROOM_NAME = "roomName";
    private static final String TAG = "PUSH_NOTIFICATION_HELPER";

    private PushNotificationHelper() {}

    /**
     * If there are Push Messages saved from the last time the application was run, inject them
     * into the queue.
     */
    static void handleStoredNotifications() {
        PushMessage[] storedMessages = LanravoPreferences.instance().getPushMessages();
        // Stored messages go after any already queued, in array order.
        Collections.addAll(mPushMessages, storedMessages);

        // A zero delay shows the first stored message on the next handler pass. Nothing is
        // scheduled when no messages were stored.
        handlePushNotifications(0);
    }

    /**
     * Handles displaying of an InAppNotification for push messages.
     *
     * Behavior:
     *  - If there are no InAppNotifications in the queue do nothing.
     *  - Remove the next Notification from the queue to show after {@code delay} ms.
     *  - Reset the runnable to reset mShowingNotification after {@link InAppNotification#DISPLAY_LENGTH} ms.
     *
     * @param delay Delay before the runnable is posted; should be 0 or {@link InAppNotification#DISPLAY_INTERVAL}.
     */
    static void handlePushNotifications(int delay) {
        if (!mPushMessages.isEmpty()) {
            // Removing before posting keeps at most one pending show. A repeated call reschedules
            // instead of showing twice.
            mNotificationsHandler.removeCallbacks(mShowNotificationRunnable);
            mNotificationsHandler.postDelayed(mShowNotificationRunnable, delay);

            mNotificationsHandler.removeCallbacks(mClearNotificationRunnable);
            // The clear timer restarts on every call and counts from this call, not from when the
            // notification appears.
            mNotificationsHandler.postDelayed(mClearNotificationRunnable, InAppNotification.DISPLAY_LENGTH);
        }
    }

    /**
     * Shows an InAppNotification for a given push message by using
     * {@link HomeActivityControllerImpl#showInAppNotification}.
     * Prior to showing the notification, determines if the push is being pushed to the current
     * chat room, and if so, doesn't show the notification.
     *
     * Additionally, if there is a current push notification showing on screen, will dismiss
     * the notification prior to showing the new notification.
     *
     * @param pushMessage the push message to display.
     */
    private static void showPushNotification(PushMessage pushMessage) {
        // A message for the open chat room was already dequeued, so it is dropped, not kept for
        // later.
        if (!isDeepLinkForCurrentChatRoom(pushMessage)) {
            // Only one notification stays on screen: the previous one is dismissed before the new
            // one is shown.
            if (mShowingNotification != null) {
                mShowingNotification.dismissEarly();
            }

            InAppNotification inAppNotification = new InAppNotification();
            inAppNotification.setArguments(new Bundle());
            inAppNotification.getArguments().putParcelable("push_message", pushMessage);

            mShowingNotification = inAppNotification;
            HomeActivityControllerImpl.showInAppNotification(inAppNotification);
        }
    }

    /**
     * Checks if the deep link conforms to a chat deep link url and if the chat room matches
     * the current chat room.  This is used to determine if we should show a push notification
     * in-app.
     *
     * @param pushMessage Push message (and deep link) to compare.
     * @return true if the deep link matches the current chat room
     */
    @VisibleForTesting @SuppressWarnings("WeakerAccess")
    static boolean isDeepLinkForCurrentChatRoom(PushMessage pushMessage) {
        // A null or empty room means no room is open, so every message is shown.
        return (mChatRoom != null) && !mChatRoom.equals("") &&
                mChatRoom.equals(getChatRoom(pushMessage));
    }

    /**
     * Parse the deep link URL.
     *
     * @param pushMessage Containing the deeplinkURL.
     * @return String URL encoded chat room or null.
     */
    @SuppressWarnings("WeakerAccess")
    static String getChatRoom(PushMessage pushMessage) {
        String roomName = null;

        if (pushMessage == null || pushMessage.deepLinkUrl == null) {
            return roomName;
        }

        String[] split = pushMessage.deepLinkUrl.split("\\?");
        String[] query = split[split.length - 1].split("&");
        for (String param : query) {
            if (param.startsWith(ROOM_NAME)) {
                String[] pair = param.split("=", 2);
                roomName = pair.length > 1 ? pair[1] : null;
                break;
            }
        }

        return roomName;
    }

    /**
     * Sets/resets the current chat room. Could be used to stop
     * In-App Notifications for the current chat room.
     *
     * @param chatRoom String URL encoded chat room or empty to reset this value.
     */
    static void setChatRoom(String chatRoom) {
        mChatRoom = chatRoom;
    }

    /**
     * If app is not running with an active HomeActivity, the push should be handled
     * after onCreate on HomeActivity.
     *
     * @param push Push message that should be handled later.
     */
    static void setPushPendingDeepLink(PushMessage push) {
        mPushPendingDeepLink = push;
    }

    /**
     * When a push exists it will be retrieved and then erased to prevent the same pending push
     * from being processed twice.  This is to avoid a push opening the app to multiple screens.
     */
    static PushMessage retrievePushPendingDeepLink() {
        // Read-and-clear: a second call returns null until setPushPendingDeepLink runs again.
        PushMessage push = mPushPendingDeepLink;
        mPushPendingDeepLink = null;
        return push;
    }

    /**
     * Checks if something is a chat notification.
     * @param pushMessage Push to check.
     * @return {@code true} for chat push
     */
    static boolean isChatNotification(PushMessage pushMessage){
        // A null navigation gives false. pushMessage itself must not be null.
        return "chat".equalsIgnoreCase(pushMessage.navigation);
    }

    /**
     * Method for when a push notification is available.  This will add the push message to
     * the queue and start the display process if there is only one message in the queue, delayed
     * when a notification is already showing.
     *
     * @param aPushMessage Push message available to be show.
     */
    static void onPushAvailable(PushMessage aPushMessage) {
        mPushMessages.add(aPushMessage);
        // Size 1 means the queue was empty, so nothing is scheduled yet. With more messages, the
        // pending show chain will reach this one.
        if (mPushMessages.size() == 1) {
            // If a notification is still in its display window, wait DISPLAY_INTERVAL so the new
            // one does not replace it at once.
            int delay = mShowingNotification == null ? 0 : InAppNotification.DISPLAY_INTERVAL;
            handlePushNotifications(delay);
        }
    }

    /**
     * Clears the queue.
     */
    static void clearPushNotifications() {
        // A show already posted finds the queue empty and does nothing.
        mPushMessages.clear();
    }
}
