/*
 * Tracks the app's foreground state from activity lifecycle callbacks. Every start and stop is
 * counted, and more stops than starts marks the app as backgrounded and sends any pending sync
 * notification through HomeActivity. Each resume records in Lanravo.mIsLanravoActivityInForeground
 * whether a Home or Welcome screen is in front. For Unity games with no match in progress, a
 * resume of any other screen also tells Unity that Lanravo has exited. The background flag and the
 * notification text are static and shared with callers of the static setters.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.lanravo.Lanravo;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;

/**
 * Counts starts and stops across all activities to tell when the whole app has left the
 * foreground.
 */
public class ApplicationBackgroundMonitor implements Application.ActivityLifecycleCallbacks
{
    private static final String ON_RESUME = "onResume";
    private int started = 0;
    private int stopped = 0;
    private static boolean mIsApplicationBackgrounded = false;
    /**
     * Turned on only by a non-null body in setSyncNotificationBody.
     */
    private static boolean mDisplayLocalNotification = false;
    private static String mSyncNotificationTitle;
    private static String mSyncNotificationBody;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {

        // Every start emits the resume event to HomeActivity before the start is counted,
        // including starts of non-Lanravo activities.
        HomeActivity.emitRCTDeviceEvent(ON_RESUME);
        ++started;

    }

    @Override
    public void onActivityResumed(Activity activity)
    {

        if (activity != null) {

            Class activityClass = activity.getClass();

            if (activityClass != null) {
                String className = activityClass.getName();

                String homeActivityName = HomeActivity.class.getName();
                String welcomeActivityName = WelcomeActivity.class.getName();

                boolean goodClassName = (className != null);
                // Matching uses contains on the full class name, so any class whose name contains
                // the Home or Welcome activity name counts as a Lanravo screen.
                boolean goodHome = (className.contains(homeActivityName));
                boolean goodWelcome = (className.contains(welcomeActivityName));

                // Any other activity clears the Lanravo foreground flag before the Unity check.
                if (!goodClassName || !(goodHome || goodWelcome)) {

                    Lanravo.mIsLanravoActivityInForeground = false;

                    LanravoPreferences preferences;

                    try {

                        preferences = LanravoPreferences.instance(activity);

                        // A non-Lanravo screen resumed with no match running tells Unity that
                        // Lanravo has exited.
                        if (preferences.isUnity() && !Lanravo.isMatchInProgress()) {

                            Log.i("ABM", "onActivityResumed: not Lanravo, is Unity, match not in progress, notify Unity to reboot");
                            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnLanravoWillExit", "");
                            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");

                        } else {
                            Log.i("ABM", "onActivityResumed: is Unity " + preferences.isUnity() + " or match in progress: " + Lanravo.isMatchInProgress());
                        }

                    } catch (Exception ex) {

                        // Any exception from the preference lookup or the Unity messages is logged
                        // here instead of escaping the callback. The instance is fetched again
                        // only for the log line.
                        preferences = LanravoPreferences.instance(activity);
                        Log.i("ABM", "onActivityResumed: exception thrown: " + ex.toString() + "Preferences toString" + preferences.toString());
                    }

                } else {

                    Lanravo.mIsLanravoActivityInForeground = true;

                }
            } else {

                Log.i("ABM", "onActivityResumed: noClass ");
            }

        } else {

            Log.i("ABM", "onActivityResumed: noActivity ");
        }

        // Runs for every resume, including a null activity, so any visible activity clears the
        // background flag.
        mIsApplicationBackgrounded = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityPaused(Activity activity)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    @Override
    public void onActivityStopped(Activity activity)
    {

        ++this.stopped;

        // The counters only grow. More stops than starts means no activity is visible, e.g. 3
        // starts and 4 stops.
        if (stopped > started) {

            mIsApplicationBackgrounded = true;

            // Sent on each stop while stops exceed starts, so repeated stops can send it more than
            // once.
            sendLocalNotification();

        }

    }

    /**
     * Does nothing unless a body has been set, a title is set and HomeActivity has an instance.
     */
    public static void sendLocalNotification(){

        HomeActivity homeActivity = HomeActivity.getHomeActivity();

        if (mDisplayLocalNotification && mSyncNotificationTitle != null && mSyncNotificationBody != null && homeActivity != null) {

            homeActivity.sendLocalNotification(mSyncNotificationTitle, mSyncNotificationBody);

        }
    }

    /**
     * The complement of the background test in onActivityStopped: 4 starts and 4 stops give true,
     * while 3 starts and 4 stops give false.
     */
    public boolean didApplicationReturnToForeground()
    {
        return started >= stopped;
    }

    public static void setSyncNotificationTitle(String syncNotificationTitle)
    {
        mSyncNotificationTitle = syncNotificationTitle;
    }

    /**
     * A null body also turns the notification off; the title setter has no such effect.
     */
    public static void setSyncNotificationBody(String syncNotificationBody) {

        mSyncNotificationBody = syncNotificationBody;
        mDisplayLocalNotification = (syncNotificationBody != null);
    }

    /**
     * Returns the flag set when stops exceed starts and cleared on every resume.
     */
    public static boolean isActivityStopped() {

        return mIsApplicationBackgrounded;
    }

}
