/*
 * Changes the player's password in two stages. save first checks input locally and sends nothing
 * if the check fails. It then shows a modal progress dialog and sends the old and new passwords as
 * a user patch. On success it stores the returned user, stores the new password in the account,
 * closes this dialog and shows a confirmation. On failure it maps the error's param field to a
 * message and leaves this dialog open so the player can try again.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Error;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.PasswordValidation;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Changes the player's password: the current one, the new one and its confirmation. The new
 * password must match its confirmation and pass PasswordValidation; the server checks the old
 * one. On success the stored account gets the new password.
 */
public class UpdatePasswordDialog extends OverlayDialogFragment {

    /**
     * Set in onCreateView. save reads them, so it must only run from this view's buttons.
     */
    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is discarded; the layout inflated below is the view returned.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_update_password, container, false);

        mOldPassword = byId(view, R.id.update_password_old);
        mNewPassword = byId(view, R.id.update_password_new);
        mConfirmPassword = byId(view, R.id.update_password_confirm);
        byId(view, R.id.update_password_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        byId(view, R.id.update_password_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void save() {
        // Not trimmed, so leading or trailing spaces are part of the password the server receives.
        final String oldPassword = mOldPassword.getText().toString();
        final String newPassword = mNewPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();

        // The match check comes first, as on the save-account screen.
        if (!newPassword.equals(confirmPassword)) {
            GeneralAlertDialog.newInstance(R.string.skz_password_match_error, false, true).show(getFragmentManager());
            return;
        }
        // The validation error comes from PasswordValidation's resource id, so this dialog has no
        // password rules of its own.
        if (!PasswordValidation.isValid(newPassword)) {
            GeneralAlertDialog.newInstance(getString(PasswordValidation.getErrorMessageResourceId()), false, true)
                    .show(getFragmentManager());
            return;
        }

        // Captured before the async call because the callbacks can run after this fragment has
        // detached, when getActivity and getFragmentManager may return null.
        final FragmentActivity activity = getActivity();
        final FragmentManager manager = getFragmentManager();
        // Assumes a user is stored; only its id is used, to address the update.
        User user = LanravoUserPreferences.instance(activity).getUser();

        UserApi.UserPatch userPatch = new UserApi.UserPatch();
        userPatch.password = newPassword;
        // The patch carries only the two password fields; the server checks the old password.
        userPatch.old_password = oldPassword;

        // Shown on the captured manager and dismissed on that same manager in both callbacks, so
        // it never outlives the request.
        ProgressModalDialog.show(manager);
        ApiClient.getInstance(activity).user().updateUser(user.getId(), userPatch, new Callback<User>() {
            @Override
            public void success(User updatedUser, Response response) {
                ProgressModalDialog.dismiss(manager);
                // The stored user is replaced by the server's copy. The new password comes from
                // the local field because the returned user is not read for it.
                LanravoUserPreferences.instance(activity).updateUser(updatedUser);
                AccountAuthController.getInstance(activity)
                        .updateAccountPassword(updatedUser.getUsername(), newPassword);
                // Allows state loss because the response can arrive after the activity saved its
                // state.
                dismissAllowingStateLoss();
                GeneralAlertDialog.newInstance(R.string.skz_password_update_successful, false, true).show(manager);
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(manager);
                // A failure with no parseable error, or no param, falls to the general message.
                Error lanravoError = GeneralAlertDialog.errorFromRetrofitError(error);
                String param = lanravoError == null ? null : lanravoError.param;
                int message;
                // Example: param "old_password" shows the incorrect-old-password message,
                // "password" shows not-valid, and any other value shows the general error.
                if ("old_password".equals(param)) {
                    message = R.string.skz_password_old_incorrect;
                } else if ("password".equals(param)) {
                    message = R.string.skz_password_not_valid;
                } else {
                    message = R.string.skz_general_error_msg;
                }
                GeneralAlertDialog.newInstance(message, false, true).show(manager);
            }
        });
    }
}
