/*
 * Asks for the email or username of a forgotten login, sends a password-reset request, and on
 * success closes itself and tells the host activity if it implements ResetPasswordListener. A
 * field containing "@" is sent as an email; anything else is sent as a username. A failed request
 * is logged and an alert is shown, and this dialog stays open so the player can try again. The
 * optional cancel runnable runs once for any way of cancelling: the Cancel button, Back, or a tap
 * outside.
 */
package com.lanravo.fragment.dialog;

import android.content.DialogInterface;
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
import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks for the email or username of a forgotten login and asks the server to send a password
 * reset. When the request is accepted the hosting activity (a ResetPasswordListener) is told and
 * the dialog closes.
 */
public class ForgotLoginDialog extends OverlayDialogFragment {

    /**
     * Log tag for failed reset requests.
     */
    private static final String TAG = "ForgotLoginDialog";

    /**
     * Implemented by the activity that shows this dialog.
     */
    public interface ResetPasswordListener {
        /**
         * Called after the server accepted the reset request and the dialog has been dismissed.
         */
        void resetPasswordRequestSent();
    }

    private EditText mLogin;
    /**
     * Null unless the host sets one; then every cancel path is silent.
     */
    private Runnable mOnCancelRunnable;

    public static ForgotLoginDialog newInstance() {
        return new ForgotLoginDialog();
    }

    /**
     * Runs when the player cancels the dialog (its Cancel button, Back or a tap outside).
     */
    public void setOnCancelRunnable(Runnable onCancelRunnable) {
        mOnCancelRunnable = onCancelRunnable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_forgot_login, container, false);

        // Kept so requestReset can read the text at the moment Send is tapped.
        mLogin = byId(view, R.id.forgot_login_email);
        byId(view, R.id.forgot_login_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestReset();
            }
        });
        byId(view, R.id.forgot_login_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not call onCancel, so the runnable is run here by hand; Back and
                // outside taps reach it through onCancel instead.
                dismiss();
                runCancel();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        runCancel();
    }

    private void runCancel() {
        if (mOnCancelRunnable != null) {
            mOnCancelRunnable.run();
        }
    }

    private void requestReset() {
        // Surrounding spaces are dropped; an empty field is still sent, as an empty username.
        String login = mLogin.getText().toString().trim();
        UserApi.PasswordResetRequest request = new UserApi.PasswordResetRequest();
        // The field takes either; an address is told apart by its @.
        if (login.contains("@")) {
            request.email = login;
        } else {
            request.username = login;
        }

        // Captured now because the answer can arrive after this dialog has been detached, when
        // getActivity() and getFragmentManager() would no longer give them.
        final FragmentActivity activity = getActivity();
        final FragmentManager manager = getFragmentManager();
        ProgressModalDialog.show(manager);
        ApiClient.getInstance(activity).user().requestPasswordReset(request, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                ProgressModalDialog.dismiss(manager);
                // Allows state loss because the answer may come after the activity has saved its
                // state.
                dismissAllowingStateLoss();
                // A host that does not implement the listener gets no notice.
                if (activity instanceof ResetPasswordListener) {
                    ((ResetPasswordListener) activity).resetPasswordRequestSent();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Password reset request failed: " + error.getMessage());
                ProgressModalDialog.dismiss(manager);
                // Uses the captured activity for the text, since this fragment may no longer be
                // attached.
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(activity.getString(R.string.skz_password_reset_failed));
                // These setters must come after newInstance, which resets the static button
                // settings.
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                dialog.show(manager);
            }
        });
    }
}
