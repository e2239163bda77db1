/*
 * Hands control from the Lanravo screens to the host game and back. startGame resolves the game's
 * activity from preferences, starts the replay and launches the game. Its separate Unity path also
 * sends match messages to the Unity delegate. exitLanravo returns to an optional exit activity and
 * notifies Unity. Class names are resolved through modifyPackage, and a static semaphore lets one
 * thread block in waitForGame until another calls gameIsReady.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;

import java.util.concurrent.Semaphore;

public class GameUtils {

    /**
     * Starts with no permits, so waitForGame blocks until gameIsReady releases one; each release
     * lets exactly one wait through.
     */
    private static Semaphore sSemaphore = new Semaphore(0);
    private final static String DEFAULT_UNITY_PLAYER_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    public static void startGame(final Activity activity)
    {

        LanravoPreferences preference = LanravoPreferences.instance(activity);

        // Drops permits left over from an earlier gameIsReady, so the next waitForGame waits for a
        // release made after this start.
        sSemaphore.drainPermits();

        if (preference.isUnity())
        {
            ContraUtils.log("GameUtils", "i", "startGame, is Unity, finish activity");

            // The replay is attached to the Unity activity, not the Lanravo activity being
            // finished.
            ReplayUtil.startReplay(UnityUtils.getUnityActivity(), LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());

            activity.finish();
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

            ContraUtils.log("GameUtils", "d", "startGame, call startMatch to start replay");

            ContraUtils.log("GameUtils", "d", "startGame, startActivity with Intent");

            // The Unity activity is started after the Lanravo activity has been finished, and the
            // match messages are sent only after that launch.
            startUnityActivity(activity);

            // OnMatchWillBegin carries the match info as JSON; LanravoMatchStarted follows with an
            // empty payload.
            String matchInfoJsonString = new Gson().toJson(Lanravo.getMatchInfo(activity));
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnMatchWillBegin", matchInfoJsonString);

            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoMatchStarted", "");
        }
        else
        {
            Intent i = new Intent();

            // The component uses the game package as the app and the resolved class name, so a
            // short name in preferences still yields a full class name.
            i.setComponent(new ComponentName(preference.getGameActivityPackageName(), modifyPackage(preference.getGameActivityPackageName(), preference.getGameActivityClassName())));
            i.putExtra(GameActivityDelegate.START_MATCH_INTENT_EXTRA, true);

            // Only this non-Unity launch carries the transient flag; startUnityActivity sets just
            // the start-match extra.
            i.putExtra(GameActivityDelegate.TRANSIENT_ACTIVITY_FLAG, true);

            ReplayUtil.startReplay(activity, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());

            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            // Unlike the Unity path, the game is started before this activity finishes.
            activity.finish();
        }
    }

    /**
     * Examples with package "com.ex": an existing "com.ex.Main" stays as is. ".Game" and "Game"
     * both become "com.ex.Game", even when the SDK's class loader cannot load it. Null or empty
     * gives the Unity player activity.
     */
    public static String modifyPackage(String packageName, String className) {

        if(className != null && !className.isEmpty()) {

            if (!classExists(className))
            {
                //class doesn't exists, try adding the package name

                if (className != null && className.length() > 0 && className.charAt(0) == '.'
                    && classExists(packageName + className)) {

                    //class name starts with ".", and when prepend package name it exists

                    className = packageName + className;
                }
                else {

                    // prepend package name, with a dot unless the name starts with one

                    className = packageName + (className.charAt(0) == '.' ? "" : ".") + className;

                }
            }
        }
        else {
            className = DEFAULT_UNITY_PLAYER_ACTIVITY;
        }

        return className;
    }

    /**
     * Returns the same class name that startGame would launch. For Unity, a blank configured name
     * falls back to UnityUtils.getUnityActivityName before resolution. Otherwise the configured
     * name goes straight to modifyPackage, where a blank name becomes the default Unity player
     * activity.
     */
    public static String getGameActivityClassName(Activity activity){

        LanravoPreferences preference = LanravoPreferences.instance(activity);
        ComponentName componentName;

        if (preference.isUnity())
        {
            componentName = new ComponentName(preference.getGameActivityPackageName(), modifyPackage(preference.getGameActivityPackageName(), preference.getGameActivityClassName() != null && !"".equals(preference.getGameActivityClassName()) ? preference.getGameActivityClassName() : UnityUtils.getUnityActivityName(activity)));
        }
        else
        {
            componentName = new ComponentName(preference.getGameActivityPackageName(), modifyPackage(preference.getGameActivityPackageName(), preference.getGameActivityClassName()));
        }

        return componentName.getClassName();
    }

    /**
     * Starts the game activity with only the start-match extra and leaves the calling activity
     * running; startGame finishes it.
     */
    public static void startUnityActivity(Activity activity) {

            LanravoPreferences preference = LanravoPreferences.instance(activity);

            ComponentName componentName = new ComponentName(preference.getGameActivityPackageName(), modifyPackage(preference.getGameActivityPackageName(), preference.getGameActivityClassName() != null && !"".equals(preference.getGameActivityClassName()) ? preference.getGameActivityClassName() : UnityUtils.getUnityActivityName(activity)));

            ContraUtils.log("GameUtils", "d", String.format("startGame for Unity, setComponent on intent %s", componentName.toString()));

            Intent i = new Intent();
            i.setComponent(componentName);
            i.putExtra(GameActivityDelegate.START_MATCH_INTENT_EXTRA, true);

            activity.startActivity(i);

    }

    /**
     * Uses Class.forName with the calling class's loader; null gives false without a lookup.
     */
    private static boolean classExists(String className) {
        boolean classExists = false;

        if (className != null) {
            try {
                Class.forName(className);
                classExists = true;
            } catch (ClassNotFoundException e) {
                // class is not on the classpath
            }
        }
        return classExists;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread. exitLanravo then runs on that thread after delayMs.
     */
    public static void exitLanravoWithDelay(final Activity activity, int delayMs)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                exitLanravo(activity);
            }
        }, delayMs);
    }

    /**
     * Clears the foreground flag first. When an exit activity is configured, it is resolved in the
     * game package and started before the current activity finishes. For Unity games, the exit
     * messages are sent even when activity is null.
     */
    public static void exitLanravo(Activity activity) {

        ContraUtils.log("GameUtils", "i", "Exiting game in ExitLanravo");
        Lanravo.mIsLanravoActivityInForeground = false;

        LanravoPreferences preference = LanravoPreferences.instance(activity);

        if (activity != null) {

            if (preference.getExitActivityClassName() != null && !"".equals(preference.getExitActivityClassName()))
            {
                Intent i = new Intent();
                i.setComponent(new ComponentName(preference.getGameActivityPackageName(), modifyPackage(preference.getGameActivityPackageName(), preference.getExitActivityClassName())));

                activity.startActivity(i);

            }

            activity.finish();
        }

        if (preference.isUnity()) {

            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnLanravoWillExit", "");

            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");

        }

    }

    public static void waitForGame()
    {
        sSemaphore.acquireUninterruptibly();
    }

    public static void gameIsReady()
    {
        sSemaphore.release();
    }

}
