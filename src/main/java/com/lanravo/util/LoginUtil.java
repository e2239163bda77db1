/*
 * Drives sign-in for one Activity. It logs in, fetches the user, checks the user in, resets the
 * local database and global preferences, stores the user, and loads settings before running the
 * caller's finish callback. One shared instance is tied to the last Activity passed to
 * getInstance, along with its progress dialog and API clients. Static helpers build an error
 * dialog and open the home screen with the onboarding flags set.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.tracking.TrackManager;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class LoginUtil {

    private LanravoUserPreferences mPrefs;
    private LanravoPreferences prefGlobal;

    private Activity activity;
    private ProgressDialog progress;

    private ApiClient apiClient;
    private UserApi userApi;
    private LanravoApi lanravoApi;

    private static LoginUtil mInstance;

    private LoginUtil(Activity activity) {
        this.activity = activity;
        apiClient = ApiClient.getInstance(activity);
        userApi = apiClient.user();
        lanravoApi = apiClient.api();
        progress = new ProgressDialog(activity);
        mPrefs = LanravoUserPreferences.instance(activity);
        prefGlobal = LanravoPreferences.instance(activity);
    }

    /**
     * The instance is bound to the Activity passed, its dialog and its API clients. A call with
     * another Activity builds a new instance for that one, so no finished Activity is kept.
     */
    public static LoginUtil getInstance(Activity activity) {
        if (mInstance == null || mInstance.activity != activity) {
            mInstance = new LoginUtil(activity);
        }
        return mInstance;
    }

    /**
     * Builds the dialog but does not show it, so the caller must call show().
     */
    public static AlertDialog getAlertDialog(Activity activity, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle( "Error" )
                .setMessage(message)
                .setNeutralButton( "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alert, int button) {
                alert.dismiss();
            }
        } ).create();
        return dialog;
    }

    /**
     * The flow is login, then fetch the user through userCallback, then load settings. onFinish
     * runs only after settings arrive, and onFailed runs when a step fails.
     */
    public void login(final String userName, final String password, final Runnable onFinish, final Runnable onFailed, final boolean mustLaunch) {
        // This only configures the dialog. The failure paths below dismiss it.
        progress.setMessage("Login in...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);

        FragmentActivity fragmentActivity = null;
        // Any other Activity type passes null to LanravoCallback.
        if (this.activity instanceof FragmentActivity) {
            fragmentActivity = (FragmentActivity)this.activity;
        }

        apiClient.login(userName, password, new LanravoCallback(fragmentActivity, false, false) {

            @Override
            public void success(Object loginResponse) {

                // If the previously stored user has a different name from the one just signed in,
                // the database is cleared. When the names match, or no user is stored, it is kept
                // at this step.
                if (mPrefs.getUser() != null) {
                    String previousUserName = mPrefs.getUser().getUsername();
                    if (!previousUserName.equals(userName)) {
                        LanravoDBHelper.getInstance(activity).clearDBOnExists();
                    }
                }
                // The rest of the flow continues in userCallback, which receives the same finish
                // and failure callbacks.
                userApi.getUser(userCallback(activity, onFinish, onFailed, mustLaunch));
            }

            @Override
            public void failure(LanravoError error) {

                // onFailed runs before the toast. A message of exactly "400 Bad Request" is shown
                // as a user name/password hint, and any other message is shown as is.
                onFailed.run();
                if (error.getMessage().equals("400 Bad Request")) {
                    Toast.makeText(activity, "Please enter the correct user name/password",
                            Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                }


            }
        });
    }

    /**
     * Chains the steps after login. A user fetch failure dismisses the progress dialog, shows the
     * error and runs onFailed. On success it starts check-in, resets local data, stores the user
     * and then requests settings.
     */
    public Callback<User> userCallback(final Context context, final Runnable onFinish, final Runnable onFailed, final boolean mustLaunch) {
        return new Callback<User>() {
            @Override
            public void success(final User user, final Response userResponse) {

                // Tracking is set up from the application context before the user's ID is linked
                // to it.
                TrackManager.initTracker(activity.getApplicationContext());
                TrackManager.sendIdentityLinkEvent(user.getId());
                // Disable force saving account.
                LanravoPreferences.instance(context).setShouldForceSaveAccount(false);

                // Check-in is not awaited and the steps below run right away. If it fails,
                // onFailed runs independently of the settings request.
                userApi.userCheckin(user.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(null) {
                    @Override
                    public void success(Response userCheckinResponse) {
                        ContraUtils.log(this.getClass().getSimpleName(), "i", "getUserCheckin success");
                    }

                    @Override
                    public void failure(LanravoError error) {
                        progress.dismiss();
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }
                });

                // The database is cleared only if its file exists.
                if(checkDatabase(context)) {
                    LanravoDBHelper dbHelper = LanravoDBHelper.getInstance(context);
                    dbHelper.clearDB();
                }
                // do not clear Device Grant values
                LanravoPreferences.instance(context).clearPrefsExceptGrantInfo();

                LanravoModule.resetTutorialsForLogin(activity);

                // These user preferences mark the account as past first launch and past
                // onboarding.
                mPrefs.updateUser(user);
                mPrefs.setFirstLaunch(false);
                mPrefs.setHasSeenFTUE(true);
                lanravoApi.getSettings(new Callback<SettingCell[]>() {
                    @Override
                    public void success(SettingCell[] settingCellList, Response getSettingsResponse) {
                        // Settings are written to the global preferences only when mustLaunch is
                        // true. onFinish runs either way.
                        if (mustLaunch) {
                            prefGlobal.updateSettings(settingCellList);
                        }
                        onFinish.run();
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        //dismiss progress bar dialog
                        progress.dismiss();
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {

                //dismiss progress bar dialog
                progress.dismiss();

                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                onFailed.run();
            }
        };
    }

    /**
     * Looks up the database file by its path, so clearing is skipped when no file has been created
     * yet.
     */
    private boolean checkDatabase(final Context context) {
        File database = context.getDatabasePath(LanravoDBHelper.DATABASE_NAME);
        // check if database exists
        return database.exists();
    }

    /**
     * Marks the tutorial, onboarding and leaderboard screens as seen, then opens HomeActivity
     * flagged as a completed login. showLaunchSSO adds a second extra.
     */
    public static void launchHomeAfterSignInNoFtue(
            Activity activity,
            boolean finish,
            boolean clearTop,
            boolean showLaunchSSO) {
        LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
        LanravoUserPreferences.instance(activity).setFirstLaunch(false);
        LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);
        LanravoUserPreferences.instance(activity).setSeenLeaderboards(true);
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("USER_DID_LOGIN", true);
        if (showLaunchSSO) {
            intent.putExtra("LAUNCH_SSO", true);
        }
        // The caller is finished only when finish is true and it is a WelcomeActivity or a
        // HomeActivity. Any other Activity stays open.
        if (activity instanceof  WelcomeActivity || activity instanceof HomeActivity) {
            if (finish) {
                activity.finish();
            }
        }

        // FLAG_ACTIVITY_CLEAR_TOP makes an existing HomeActivity in the task receive the intent,
        // and the activities above it are closed.
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }
}
