/*
 * Startup helpers for the SDK's host activity. checkEnvironment and checkAppCodeVersion compare
 * values stored in LanravoPreferences with current ones and wipe stored state when they differ.
 * checkVariables validates the integration settings and returns readable errors, and warnIfSandbox
 * shows a one-button dialog in sandbox mode. isEmulator probes the device once and caches the
 * answer, and createRoundCornerBitmap wraps a bitmap for rounded display. Only the two emulator
 * fields keep state between calls.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.db.LanravoDBHelper;

import java.util.ArrayList;

public class AppUtils
{

    /**
     * The emulator check runs once and its result is cached here
     */

    static boolean isEmulatorResult;
    /**
     * Set before the probe runs, so every later call returns isEmulatorResult without probing
     * again.
     */
    static boolean hasCheckedEmulator;

    /**
     * Reads the last-known server URL and game id before the API clients refresh their server URL.
     * It then compares them case-insensitively with the current values. A mismatch in either one
     * clears all preferences and, if a database file exists, the database. A null last-known value
     * never triggers a clear, so a first run keeps its state.
     */
    public static void checkEnvironment(Activity activity) {
        LanravoPreferences pref = LanravoPreferences.instance(activity);
        LanravoUserPreferences.instance(activity);

        // check to see if we're pointing to the same server we were the last time we were here
        String lastKnownServerUrl = pref.getLastKnownServerUrl();
        String lastKnownGameId = pref.getLastKnownGameId();

        ApiTransactions.getInstance(activity).refreshServerUrl(activity);
        ApiClient.getInstance(activity).refreshServerUrl(activity);

        if ((lastKnownServerUrl != null && !lastKnownServerUrl.equalsIgnoreCase(pref.getServerUrl())) ||
            (lastKnownGameId != null && !lastKnownGameId.equalsIgnoreCase(pref.getGameId())))
        {
            // Preferences are cleared before the database. The exists check skips clearDB when no
            // database file has been created.
            pref.clearPrefs();

            // clear the DB

            if (activity.getDatabasePath(LanravoDBHelper.DATABASE_NAME).exists())
                LanravoDBHelper.getInstance(activity).clearDB();
        }

    }

    /**
     * Uses the no-argument instance, which ContraUtils treats as possibly null, so the preferences
     * must already have been created with a context, as checkEnvironment does. The Yes button has
     * an empty listener and only dismisses the dialog.
     */
    public static void warnIfSandbox (Activity activity)
    {
        LanravoPreferences prefs = LanravoPreferences.instance();

        if (prefs.getEnvironmentName().equals(LanravoPreferences.ENVIRONMENT_SANDBOX))
        {
            AlertDialog dialog = new AlertDialog.Builder(activity).setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            }).setMessage("You are using Lanravo in sandbox mode. THIS IS NOT FOR PRODUCTION USE.").create();

            dialog.show();
        }
    }

    /**
     * Returns one localized message per failed check, in check order. An empty list means every
     * check passed or checks are disabled. Activity classes are resolved through
     * GameUtils.modifyPackage, so a short or dotted name passes if it resolves under the game
     * package.
     */
    public static ArrayList<String> checkVariables(Activity activity)
    {
        LanravoPreferences pref = LanravoPreferences.instance(activity);
        ArrayList<String> errors = new ArrayList<String>();

        // return if we are disabling our check
        if (pref.checksDisabled())
            return errors;

        checkBlank(pref.getManifestGameId(), activity, R.string.skz_integration_game_id, errors);

        checkBlank(pref.getOrientation(), activity, R.string.skz_integration_orientation, errors);

        if (!pref.isUnity())
            checkBlank(pref.getGameActivityClassName(), activity, R.string.skz_integration_game_activity, errors);

        if (pref.getProductionValue() == null)
            errors.add(activity.getString(R.string.skz_integration_production));

        if (pref.isExitAllowed() == null)
            errors.add(activity.getString(R.string.skz_integration_allow_exit));

        // Starts at zero, so a missing package reports both the not-found message and the version
        // message with 0 appended.
        int targetSdkVersion = 0;
        PackageInfo packageInfo;

        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;

        } catch (PackageManager.NameNotFoundException e) {

            errors.add(activity.getString(R.string.skz_integration_sdk_not_found));
        }

        // Only exactly 22 passes; a target of 23 adds the message followed by "23".
        if (targetSdkVersion != 22)
            errors.add(activity.getString(R.string.skz_integration_sdk_not_22) + targetSdkVersion);

        if (pref.getGameActivityClassName() != null && !"".equals(pref.getGameActivityClassName()))
        {
            String activityClassName = GameUtils.modifyPackage(pref.getGameActivityPackageName(), pref.getGameActivityClassName());

            try
            {
                Class.forName(GameUtils.modifyPackage(pref.getGameActivityPackageName(), pref.getGameActivityClassName()));
            }
            catch (ClassNotFoundException e)
            {
                errors.add(activity.getString(R.string.skz_integration_game_activity_not_found) + " " + activityClassName);
            }
        }

        if (pref.getExitActivityClassName() != null && !"".equals(pref.getExitActivityClassName()))
        {
            try
            {
                // The exit activity is resolved against the game activity's package name, as in
                // exitLanravo.
                Class.forName(GameUtils.modifyPackage(pref.getGameActivityPackageName(), pref.getExitActivityClassName()));
            }
            catch (ClassNotFoundException e)
            {
                errors.add(activity.getString(R.string.skz_integration_exit_activity_not_found));
            }
        }

        return errors;
    }

    /**
     * Tests in this order: a build fingerprint containing "generic" means emulator; otherwise a GL
     * renderer string exactly equal to "Bluestacks" means emulator; a null renderer gives false.
     * The renderer is read before the fingerprint test, even when the fingerprint decides the
     * result.
     */
    public static boolean isEmulator () {

        if (hasCheckedEmulator)
        {
            return isEmulatorResult;
        }
        else
        {
            hasCheckedEmulator = true;
        }

        String glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);

        if (Build.FINGERPRINT.contains("generic"))
        {
            isEmulatorResult = true;
            return isEmulatorResult;
        }

        if (glRenderer != null) {

            isEmulatorResult = glRenderer.equals("Bluestacks");
            return isEmulatorResult;

        }

        else

        {
            isEmulatorResult = false;
            return isEmulatorResult;
        }
    }

    /**
     * Null and empty both count as blank. The empty-string test can go first because
     * "".equals(null) returns false rather than throwing.
     */
    private static void checkBlank(String prefString, Activity activity, int resource, ArrayList<String> errors)
    {
        if ("".equals(prefString) || prefString == null)
            errors.add(activity.getString(resource));
    }

    private static void createDialog(Activity activity, ArrayList<String> errors)
    {
    }

    /**
     * Compares the version constant with the stored last-known code version and clears only the
     * database when they differ; preferences are left untouched. A null stored version, as on a
     * first run, clears nothing.
     */
    public static void checkAppCodeVersion(Activity activity)
    {
        LanravoPreferences pref = LanravoPreferences.instance(activity);

        String currentCodeVersion = "20.1.8.13";

        // check whether the code version changed since the last run
        String lastKnownCodeVersion = pref.getLastKnownCodeVersion();

        if (lastKnownCodeVersion != null && !currentCodeVersion.equalsIgnoreCase(lastKnownCodeVersion))
        {
            // clear the DB
            if (activity.getDatabasePath(LanravoDBHelper.DATABASE_NAME).exists())
                LanravoDBHelper.getInstance(activity).clearDB();
        }
    }

    /**
     * Returns null when bitmap is null. Otherwise the drawable takes its density from the
     * activity's resources and uses the given corner radius in pixels.
     */
    public static RoundedBitmapDrawable createRoundCornerBitmap(Activity activity, Bitmap bitmap, int radius)
    {
        Resources res = activity.getResources();
        RoundedBitmapDrawable drawable = null;

        if (bitmap != null)
        {
            drawable = RoundedBitmapDrawableFactory.create(res, bitmap);
            drawable.setCornerRadius(radius);
        }

        return drawable;
    }

}
