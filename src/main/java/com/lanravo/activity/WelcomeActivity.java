/*
 * Decides what the launch screen shows once startup checks pass and the activity resumes. onCreate
 * either reports startup errors in a dialog whose OK button exits the app, or marks the manifest
 * valid and sets up the match manager, bus registration and both preference stores. The first
 * onResume then runs checkUserState, which picks one of four outcomes: a connection error dialog,
 * the welcome fragment, an account picker, or an automatic login with the single stored account.
 * handleSelectedAccount and launchForgotPassword continue from the picker and from a failed
 * sign-in. Bus registration is paired across onCreate or onRestart and onStop, and each fragment
 * swap goes through setFragment.
 */
package com.lanravo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanravo.R;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;

public class WelcomeActivity extends PassthroughActivity implements ForgotLoginDialog.ResetPasswordListener
{
    /**
     * Intent extra key for a list of startup error strings; a non-empty list stops normal setup in
     * onCreate.
     */
    public static String STARTUP_ERRORS = "lanravo_startup_errors";
    public static String EMULATOR_ERROR = "lanravo_emulator_error";

    public static final String IS_BACK_FROM_FTUE = "IS_BACK_FROM_FTUE";
    public static final String IS_DIALOG_SHOWED = "IS_DIALOG_SHOWED";
    public static final String SIGN_IN_EXISTING = "lanravo.sign_in_existing";

    private LanravoPreferences globalPref;

    public MatchManager mManager;
    private LanravoUserPreferences mPref;

    public User mUser;

    /**
     * Makes checkUserState run on the first onResume only, so coming back to this screen does not
     * start the login flow again.
     */
    private boolean hasPromptedSSO = false;
    /**
     * Set only when onCreate finds no startup errors; onResume and onRestart skip all login and
     * bus work while it is false, because mManager, mPref and globalPref stay null in that case.
     */
    private boolean isManifestValid = false;
    LoginUtil loginUtil;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loginUtil = LoginUtil.getInstance(this);

        Intent intent = getIntent();
        ArrayList<String> errors = intent.getStringArrayListExtra(STARTUP_ERRORS);
        if (errors != null && errors.size() > 0)
        {
            // The list's toString gives "[a, b]"; removing the brackets and turning each comma
            // into a newline puts one error per line, so [x, y] becomes "x", then " y" on the next
            // line, with the space after the comma kept.
            new AlertDialog.Builder(this).setTitle(R.string.skz_integration_menu_alert)
                    .setMessage(getString(R.string.skz_integration_menu_failure_dialog)
                            + "\n"
                            + errors.toString().replace("[", "").replace("]", "").replace(",", "\n"))
                    .setPositiveButton(R.string.skz_debug_menu_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Exiting here means the activity never reaches the normal setup
                            // branch below.
                            GameUtils.exitLanravo(WelcomeActivity.this);
                        }
                    }).show();
        }
        else
        {
            isManifestValid = true;
            mManager = new MatchManager(this);
            // Registered here and on onRestart, unregistered in onStop, so the bus only delivers
            // to this screen while it is not stopped.
            SingletonBus.INSTANCE.register(this);
            SingletonBus.INSTANCE.setPaused(false);
            mPref = LanravoUserPreferences.instance(this);
            globalPref = LanravoPreferences.instance(this);
            mUser = mPref.getUser();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!hasPromptedSSO && isManifestValid)
        {
            // The flag is set before the call, so later resumes skip the check even when it
            // returns early with a dialog.
            hasPromptedSSO = true;
            checkUserState();
        }
        // Runs on every resume, whether or not startup setup succeeded.
        AppUtils.warnIfSandbox(this);
    }

    /**
     * Branch order matters: the zero-account check comes before the back-from-FTUE and logged-in
     * flags, so with no accounts the plain welcome fragment is shown even to a logged-in user.
     */
    public void checkUserState()
    {
        // Not logged in while a grant is stored: show a connection error
        // dialog that lets the user retry.
        if (!mPref.isLoggedIn() && this.globalPref.getGrant() != null)
        {
            // Retry simply re-enters checkUserState, which shows this same dialog again until the
            // login state or the stored grant changes.
            GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener()
            {

                @Override
                public void onDialogPositiveClick(DialogFragment dialog)
                {
                    // try again
                    checkUserState();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog)
                {
                }
            };

            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(null,
                    GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
            // Listener and button options are set through static calls on the class, after
            // newInstance and before show.
            GeneralAlertDialog.setListener(listener);
            GeneralAlertDialog.setShowCancelButton(false);
            GeneralAlertDialog.setShowOkButton(true);
            dialog.show(getSupportFragmentManager());
        }
        else
        {
            // Inspect user state and launch proper Fragment
            Intent intent = getIntent();
            // Defaults to false when the extra is absent.
            boolean isBackFromFtue = intent.getBooleanExtra(IS_BACK_FROM_FTUE, false);

            AccountAuthController controller = AccountAuthController.getInstance(this);
            // if there are no LanravoAccounts found go reboot account creation from FTUE
            if (controller.getAccountCount() == 0)
            {
                setFragment(new WelcomeFragment());
            }
            else if (isBackFromFtue || mPref.isLoggedIn())
            {
                // WelcomeFragment gets true for a returning or logged-in user, and false after a
                // failed login or an empty picker result.
                setFragment(WelcomeFragment.newInstance(true));
            }
            else if (controller.getAccountCount() > 1
                    || (controller.getAccountCount() >= 1 && globalPref.isSandboxEnvironment()))
            {// otherwise present them with a dialog to pick the account

                // The picker's result goes to handleSelectedAccount, which treats a null account
                // as no choice.
                LanravoAccountPicker.displayAccountPicker(this, new LanravoAccountPicker.AccountPickerHandler()
                {
                    @Override
                    public void completion(LanravoAccount selectedAccount)
                    {
                        handleSelectedAccount(selectedAccount);
                    }
                });
            }
            else
            {
                // Reached only when the count is neither 0 nor above 1 and sandbox is off, so
                // index 0 is the one stored account.
                LanravoAccount acc = controller.getLanravoAccounts().get(0);
                // The stored credential for the account name goes straight to login; the first
                // Runnable runs on success, the second on failure.
                loginUtil.login(acc.getName(), controller.getUserCredential(acc.getName()), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                    }
                }, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ContraUtils.log(getClass().getSimpleName(), "e", "Welcome failed to login user");
                        // A failed automatic login falls back to the welcome fragment instead of
                        // showing an error.
                        setFragment(WelcomeFragment.newInstance(false));
                    }
                }, true);
            }
        }
    }

    /**
     * Logs in with the picked account; a null account shows the welcome screen again.
     */
    private void handleSelectedAccount(LanravoAccount account)
    {
        if (account != null)
        {
            String name = account.getName();
            final String pwd = AccountAuthController.getInstance(this).getUserCredential(name);
            // Same login call as the single-account path, but success shows a progress modal
            // before launching home, and failure offers password reset or the sign-in fragment
            // instead of the welcome fragment.
            loginUtil.login(name, pwd, new Runnable()
            {
                @Override
                public void run()
                {
                    // This modal is dismissed in onDestroy.
                    ProgressModalDialog.show(getSupportFragmentManager());
                    LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(WelcomeActivity.this)
                            .setTitle(R.string.skz_sign_in_error_title)
                            .setMessage(R.string.skz_sign_in_error_prompt)
                            .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    launchForgotPassword();
                                }
                            })
                            .setPositiveButton(R.string.skz_sign_in_okay, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    setFragment(new SignInFragment());
                                }

                            })
                            .create().show();
                }
            }, true);

        }
        else
        {
            // No account picked: force display of the FTUE again
            mPref.setSeenFTUE(false);
            // Uses false, the same choice as a failed automatic login.
            setFragment(WelcomeFragment.newInstance(false));
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // onStop unregistered this screen from the bus, so a return to it registers it again.
        if (isManifestValid)
        {
            SingletonBus.INSTANCE.register(this);
            SingletonBus.INSTANCE.setPaused(false);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // When onCreate took the error path, this runs without an earlier register; any exception
        // is caught and printed so onStop still completes, but setPaused(true) is then skipped
        // because it sits in the same try.
        try
        {
            SingletonBus.INSTANCE.unregister(this);
            SingletonBus.INSTANCE.setPaused(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Volatile so threads other than the main one that call isOnDestroyCalled see the change; it
     * is set before super.onDestroy so it already reads true during teardown.
     */
    private volatile boolean isOnDestroyCalled = false;

    @Override
    public void onDestroy()
    {
        isOnDestroyCalled = true;
        super.onDestroy();
        AdProviderMoPub.onDestroy();
        // After this, getManager returns null, so callers that outlive the activity must check for
        // null.
        mManager = null;
        // Dismisses the progress modal that a successful picker login may have shown.
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    public boolean isOnDestroyCalled()
    {
        return isOnDestroyCalled;
    }

    public MatchManager getManager()
    {
        return mManager;
    }

    /**
     * Every swap uses the same tag and joins the back stack; commitAllowingStateLoss lets login
     * callbacks swap fragments after state is saved, and the isDestroyed check drops the swap once
     * the activity is gone.
     */
    private void setFragment(Fragment f)
    {
        if (!isDestroyed())
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contents_container, f, "SKZ_WELCOME_FRAGMENT")
                    .addToBackStack("welcome")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The FTUE fragment is found by its own tag, which differs from the tag that setFragment
        // uses.
        Fragment ftueFragment = getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT");
        if (ftueFragment != null)
        {
            View fragmentView = ftueFragment.getView();
            if (fragmentView != null)
            {
                View backButton = fragmentView.findViewById(R.id.skz_ftue_back_btn);
                // Back is ignored only while the FTUE back button is GONE; an INVISIBLE button, or
                // an FTUE fragment with no view yet, falls through to the exit below.
                if (backButton.getVisibility() == View.GONE)
                    return;
            }
        }

        // Every other case, including no FTUE fragment, exits Lanravo after 300 ms.
        GameUtils.exitLanravoWithDelay(WelcomeActivity.this, 300);
    }

    @Override
    public void resetPasswordRequestSent()
    {
        // Called through ResetPasswordListener once the forgot-login dialog reports that a reset
        // request went out.
        GeneralAlertDialog dialog = GeneralAlertDialog
                .newInstance(R.string.skz_password_reset_sent, false, true, false);
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Reached only from the sign-in error dialog; cancelling leads to the sign-in fragment, the
     * same place the error dialog's OK button goes.
     */
    private void launchForgotPassword()
    {
        ForgotLoginDialog forgotLoginDialog = ForgotLoginDialog.newInstance();

        Runnable onCancelRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                setFragment(new SignInFragment());
            }
        };

        forgotLoginDialog.setOnCancelRunnable(onCancelRunnable);
        forgotLoginDialog.show(getSupportFragmentManager(), "forgot_login_dialog");
    }
}
