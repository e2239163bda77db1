package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.push.PushMessage;
import com.lanravo.util.ContraUtils;

/**
 * A banner showing a push message while the SDK is open. It removes itself after DISPLAY_LENGTH
 * ms; a tap on it hands the message to the host's NotificationCallback to open its destination.
 * The message comes in the "push_message" argument.
 */
public class InAppNotification extends Fragment {

    /**
     * Time between two banners, in ms.
     */
    public static final int DISPLAY_INTERVAL = 5000;

    /**
     * Time a banner stays on screen, in ms.
     */
    public static final int DISPLAY_LENGTH = 4000;

    private static final String TAG = InAppNotification.class.getSimpleName();
    private static final String ARG_PUSH_MESSAGE = "push_message";

    /**
     * Implemented by the activity that shows the banners.
     */
    public interface NotificationCallback {
        /**
         * The banner was taken down before its time was up.
         */
        void notificationDismissedEarly();

        /**
         * The user tapped the banner of this message.
         */
        void navigatePushMessage(PushMessage pushMessage);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeUpRunnable = new Runnable() {
        @Override
        public void run() {
            remove();
        }
    };

    private PushMessage mPushMessage;

    /**
     * Adds the banner to the container. State loss is allowed: a banner is not worth restoring.
     */
    public static void show(InAppNotification notification, FragmentManager fragmentManager, int containerId) {
        fragmentManager.beginTransaction()
                .add(containerId, notification, TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPushMessage = getArguments().getParcelable(ARG_PUSH_MESSAGE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.in_app_notification, container, false);

        TextView title = root.findViewById(R.id.in_app_notification_title);
        TextView text = root.findViewById(R.id.in_app_notification_text);
        String titleText = mPushMessage != null ? mPushMessage.title : null;
        if (TextUtils.isEmpty(titleText)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleText);
        }
        text.setText(mPushMessage != null && mPushMessage.message != null ? mPushMessage.message : "");

        root.setOnClickListener(mTapListener);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHandler.postDelayed(mTimeUpRunnable, DISPLAY_LENGTH);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacks(mTimeUpRunnable);
    }

    /**
     * Takes the banner down now and tells the host, so the next one need not wait. A banner that
     * is already gone does nothing.
     */
    public void dismissEarly() {
        mHandler.removeCallbacks(mTimeUpRunnable);
        if (remove()) {
            NotificationCallback callback = getCallback();
            if (callback != null) {
                callback.notificationDismissedEarly();
            }
        }
    }

    private final View.OnClickListener mTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotificationCallback callback = getCallback();
            mHandler.removeCallbacks(mTimeUpRunnable);
            remove();
            if (callback != null) {
                callback.navigatePushMessage(mPushMessage);
            }
        }
    };

    @Nullable
    private NotificationCallback getCallback() {
        if (getActivity() instanceof NotificationCallback) {
            return (NotificationCallback) getActivity();
        }
        return null;
    }

    /**
     * @return true when the banner was on screen and is now removed.
     */
    private boolean remove() {
        FragmentManager manager = getFragmentManager();
        if (!isAdded() || isRemoving() || manager == null) {
            return false;
        }

        ContraUtils.log(TAG, "d", "Removing the in-app notification");
        manager.beginTransaction().remove(this).commitAllowingStateLoss();
        return true;
    }
}
