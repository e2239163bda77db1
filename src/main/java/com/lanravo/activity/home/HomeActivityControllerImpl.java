/*
 * Implements HomeActivity.Controller by sending system UI visibility setup, push handling and deep
 * links to SystemUiVisibilityHelper and PushNotificationHelper, acting on the activity held by
 * HomeActivityHelper. The constructor fills mEmitter by building a new component and injecting
 * itself. A deep link is delivered at once when the home screen is mounted and, for chat pushes,
 * chat is connected; otherwise it is stored with PushNotificationHelper until
 * handlePendingPushMessageDeepLink picks it up. mIsChatClientConnected changes only through
 * onChatClientConnectionChanged.
 */
package com.lanravo.activity.home;

import android.content.res.Configuration;
import android.support.annotation.VisibleForTesting;

import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.util.LanravoPreferences;

import dagger.Module;
import dagger.Provides;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HomeActivityControllerImpl implements HomeActivity.Controller
{
    @Inject
    HomeActivity.ReactEmitter mEmitter;
    /**
     * Starts false, so chat deep links are held until onChatClientConnectionChanged(true) is
     * called.
     */
    @VisibleForTesting
    boolean mIsChatClientConnected;

    /**
     * isEnabled looks for this value as a substring anywhere in the model string, not as an exact
     * match.
     */
    public static final String SMSG_S8_DEVICE_NAME = "SM-G95";

    @Module
    public static class HomeActivityModule
    {
        /**
         * Both bindings are singletons per component, and each constructor call creates a new
         * component, so they are not shared across the app.
         */
        @Provides
        @Singleton
        HomeActivity.Controller provideController()
        {
            return new HomeActivityControllerImpl();
        }

        @Provides
        @Singleton
        HomeActivity.ReactEmitter provideEmitter()
        {
            return new HomeActivityHelper.ReactEmitterImpl();
        }
    }

    @Inject
    HomeActivityControllerImpl()
    {
        // The emitter comes from a new component every time, separate from any component that
        // provided this controller.
        DaggerHomeActivityHelper_HomeActivityComponent.create().inject(this);
    }

    public void setActivity(HomeActivity activity)
    {
        HomeActivityHelper.setActivity(activity);
    }

    public void setupSystemUiVisibility(String deviceModel)
    {
        HomeActivity activity = HomeActivityHelper.getActivity();
        // The listener is set up only when isEnabled holds and an activity exists;
        // setInitialUiVisibility then checks the same conditions again.
        if (isEnabled(deviceModel) && activity != null)
        {
            SystemUiVisibilityHelper.setupSystemUiVisibilityListener(activity, mEmitter);
            setInitialUiVisibility(deviceModel);
        }
    }

    public void setInitialUiVisibility(String deviceModel)
    {
        HomeActivity activity = HomeActivityHelper.getActivity();
        if (isEnabled(deviceModel) && activity != null)
        {
            SystemUiVisibilityHelper.setInitialUiVisibility(activity, mEmitter);
        }
    }

    // Enabled only for Samsung S8 models in portrait mode.
    @VisibleForTesting
    boolean isEnabled(String deviceModel)
    {
        // deviceModel must not be null because contains is called on it; the landscape test reads
        // both the configuration and the stored preference.
        return deviceModel.contains(SMSG_S8_DEVICE_NAME) && !isLandscape();
    }

    @VisibleForTesting
    boolean isLandscape()
    {
        boolean isLandscape = false;
        HomeActivity activity = HomeActivityHelper.getActivity();

        if (activity != null)
        {
            // Either source is enough: a portrait configuration still counts as landscape when the
            // preference holds "landscape"; with no activity the result is false without reading
            // the preference.
            int orientation = activity.getResources().getConfiguration().orientation;
            LanravoPreferences preferences = LanravoPreferences.instance();
            isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE ||
                    preferences.getOrientation().equals("landscape"));
        }

        return isLandscape;
    }

    public void handleStoredNotifications()
    {
        PushNotificationHelper.handleStoredNotifications();
    }

    public void handlePushNotifications()
    {
        PushNotificationHelper.handlePushNotifications(0);
    }

    public void handlePushMessageDeepLink(PushMessage pushMessage)
    {
        HomeActivity activity = HomeActivityHelper.getActivity();
        if (activity != null)
        {
            // The modal goes up before the decision and is hidden at once only for a non-chat push
            // delivered now, so it stays shown for a delivered chat push and for any stored link.
            activity.showProgressModal();
            // Example: home mounted and chat disconnected means a chat push is stored while a
            // non-chat push navigates right away; home not mounted stores either kind.
            if (activity.isHomeScreenMounted()
                    && (mIsChatClientConnected || !PushNotificationHelper.isChatNotification(pushMessage)))
            {
                if (!PushNotificationHelper.isChatNotification(pushMessage))
                {
                    activity.hideProgressModal();
                }
                activity.navigatePushMessage(pushMessage);
            }
            else
            {
                PushNotificationHelper.setPushPendingDeepLink(pushMessage);
            }
        }
    }

    public void handlePendingPushMessageDeepLink()
    {
        // A retrieved message goes back through handlePushMessageDeepLink, which stores it again
        // if the conditions still fail.
        PushMessage pushMessage = PushNotificationHelper.retrievePushPendingDeepLink();
        if (pushMessage != null)
        {
            handlePushMessageDeepLink(pushMessage);
        }
    }

    /**
     * @param pushMessage the push message
     */
    public void onPushAvailable(PushMessage pushMessage)
    {
        PushNotificationHelper.onPushAvailable(pushMessage);
    }

    /**
     * Updates whether chat is connected.
     *
     * @param connected true if chat is connected, false if not.
     */
    public void onChatClientConnectionChanged(boolean connected)
    {
        mIsChatClientConnected = connected;
    }

    public void clearPushNotifications()
    {
        PushNotificationHelper.clearPushNotifications();
    }

    /**
     * Shows the notification on the home activity, if there is one.
     *
     * @param inAppNotification the notification
     */
    static void showInAppNotification(InAppNotification inAppNotification)
    {
        // getActivity may load the activity from HomeActivity.getHomeActivity when none was set,
        // so both calls here can see the same fallback value.
        if (HomeActivityHelper.getActivity() != null)
        {
            HomeActivityHelper.getActivity().showInAppNotification(inAppNotification);
        }
    }

    public String getChatRoom(PushMessage pushMessage)
    {
        return PushNotificationHelper.getChatRoom(pushMessage);
    }

    public static void setChatRoom(String chatRoom)
    {
        PushNotificationHelper.setChatRoom(chatRoom);
    }
}
