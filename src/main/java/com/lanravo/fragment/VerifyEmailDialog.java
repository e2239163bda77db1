/*
 * Shows the stored user's email in a prompt and lets the player either close the screen or check
 * their verification. The check fetches the user from the server and saves it to
 * LanravoUserPreferences. When the address is verified, the dialog closes and the target fragment
 * is told; otherwise an alert says it is not verified yet. The activity, fragment manager and
 * target are captured before the request, because the answer can arrive after the dialog is gone.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the player to verify the email address of the account. "I've verified" fetches the user
 * again; once the server reports the address verified, the screen closes and its target fragment
 * (a VerifyEmailListener) is told.
 */
public class VerifyEmailDialog extends OverlayDialogFragment {

    /**
     * Implemented by the fragment set as this dialog's target; a target that does not implement it
     * is simply not called.
     */
    public interface VerifyEmailListener {
        void onEmailVerified();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_verify_email, container, false);

        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        // A stored user is required here; a null email is shown as an empty string in the message.
        String email = user.getEmail() == null ? "" : user.getEmail();
        ((TextView) byId(view, R.id.verify_email_message)).setText(getString(R.string.skz_verify_email_message, email));

        byId(view, R.id.verify_email_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVerified();
            }
        });
        byId(view, R.id.verify_email_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Captured now, as in other fragments, because getActivity and getTargetFragment can return
     * null once the callback runs.
     */
    private void checkVerified() {
        final FragmentActivity activity = getActivity();
        final FragmentManager manager = getFragmentManager();
        final Fragment target = getTargetFragment();

        ProgressModalDialog.show(manager);
        ApiClient.getInstance(activity).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                ProgressModalDialog.dismiss(manager);
                // Saved even when still unverified, so the stored user matches the server in both
                // branches.
                LanravoUserPreferences.instance(activity).updateUser(user);
                if (user.isEmailVerified()) {
                    // Allows state loss because the answer may arrive after the activity has saved
                    // its state, when a plain dismiss would throw.
                    dismissAllowingStateLoss();
                    if (target instanceof VerifyEmailListener) {
                        ((VerifyEmailListener) target).onEmailVerified();
                    }
                } else {
                    // The dialog stays open so the player can verify and press the check button
                    // again.
                    GeneralAlertDialog.newInstance(R.string.skz_verify_email_not_verified, false, true).show(manager);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(manager);
                // Any network or server error gets the generic message; the stored user is left as
                // it was.
                GeneralAlertDialog.newInstance(R.string.skz_general_error_msg, false, true).show(manager);
            }
        });
    }
}
