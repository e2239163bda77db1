package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.LanravoUserPreferences;

/**
 * Sign-in form of a returning player: username and password, and a link to the forgot-login
 * dialog. It is shown as a dialog (show, or added without a container) or placed in a container.
 * A successful sign-in stores the account and opens Home for the signed-in user.
 */
public class SignInFragment extends OverlayDialogFragment {

    public static final String TAG = "SIGN_IN";
    private static final String FORGOT_LOGIN_TAG = "forgot_login_dialog";

    private EditText mUsername;
    private EditText mPassword;

    public static SignInFragment show(FragmentManager manager) {
        SignInFragment fragment = new SignInFragment();
        fragment.show(manager, TAG);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        mUsername = byId(view, R.id.sign_in_username);
        mPassword = byId(view, R.id.sign_in_password);

        byId(view, R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        byId(view, R.id.sign_in_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotLogin();
            }
        });
        return view;
    }

    private void signIn() {
        final String username = mUsername.getText().toString().trim();
        final String password = mPassword.getText().toString();

        // Captured now: the callbacks can arrive after this fragment has gone.
        final FragmentActivity activity = getActivity();
        final FragmentManager manager = getFragmentManager();
        final Fragment target = getTargetFragment();

        ProgressModalDialog.show(manager);
        LoginUtil.getInstance(activity).login(username, password, new Runnable() {
            @Override
            public void run() {
                ProgressModalDialog.dismiss(manager);
                // LoginUtil has stored the signed-in user; keep the account for the next launch.
                AccountAuthController.getInstance(activity)
                        .addAccount(LanravoUserPreferences.instance(activity).getUser(), password);

                if (target instanceof CaptureEmailFragment.CaptureEmailListener) {
                    ((CaptureEmailFragment.CaptureEmailListener) target).onAccountSaved();
                }

                if (activity instanceof HomeActivity) {
                    // Another user was signed in over the current one: leave chat and matchmaking,
                    // then open Home afresh.
                    LanravoModule.sendUserLogOutEvent();
                    LanravoModule.disconnectChat();
                    LanravoModule.sendUserLogOutCancelSyncMatchmaking();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, true);
                        }
                    }, 300);
                } else {
                    LoginUtil.launchHomeAfterSignInNoFtue(activity, true, false, true);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                ProgressModalDialog.dismiss(manager);
                if (isAdded()) {
                    showSignInError();
                }
            }
        }, true);
    }

    private void showSignInError() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_sign_in_error_title)
                .setMessage(R.string.skz_sign_in_error_prompt)
                .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showForgotLogin();
                    }
                })
                .setPositiveButton(R.string.skz_sign_in_okay, null)
                .create().show();
    }

    private void showForgotLogin() {
        // Cancelling the reset dialog comes back to this form, which is still showing.
        ForgotLoginDialog.newInstance().show(getFragmentManager(), FORGOT_LOGIN_TAG);
    }
}
