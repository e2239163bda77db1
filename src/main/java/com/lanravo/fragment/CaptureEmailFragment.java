/*
 * Shows a full-screen overlay form that lets the stored user attach an email and a new password to
 * their account. onAttach loads the stored user, the user API and an optional listener from the
 * target fragment, and onCreate gets the account auth controller. onCreateView builds the form and
 * picks its explanatory copy from the UserType argument. The submit listener checks the two
 * passwords, then patches the user on the server, sending the stored credential as the old
 * password. The success callback stores the returned user and the new credential, emits a refresh
 * event, closes the overlay and notifies the listener; mUpdating blocks a second submission until
 * an outcome resets it.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Error;
import com.lanravo.model.User;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.PasswordValidation;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontTextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CaptureEmailFragment extends OverlayDialogFragment {

    /**
     * Chooses which explanatory copy the form shows; it travels through the arguments as its name
     * string.
     */
    public enum UserType {
        ACCOUNT,
        DEPOSITOR
    }

    /**
     * Implemented by the target fragment; called once after a successful save, after the overlay
     * has been dismissed.
     */
    public interface CaptureEmailListener {
        void onAccountSaved();
    }

    /**
     * Holds UserType.name(); onCreateView reads it back with valueOf, so the fragment must be
     * built through newInstance.
     */
    public static final String USER_TYPE = "user_type";

    private TextView mEmail;
    private TextView mPassword;
    private TextView mConfirmPassword;
    private CheckBox mEmailOptIn;

    /**
     * True from a submit tap until that submission ends in a dialog or a server outcome; taps made
     * meanwhile are ignored.
     */
    private boolean mUpdating;
    /**
     * Snapshot of the stored user taken at attach; its id and username address the patch request.
     */
    private User mUser;
    private LanravoUserPreferences mPrefs;
    private CaptureEmailListener mListener;
    private AccountAuthController authController;
    private UserApi mUserApi;
    private UserType mType;

    public static CaptureEmailFragment newInstance(UserType userType) {
        CaptureEmailFragment fragment = new CaptureEmailFragment();
        Bundle args = new Bundle();
        args.putString(USER_TYPE, userType.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPrefs = LanravoUserPreferences.instance(activity);
        mUserApi = ApiClient.getInstance(activity).user();
        mUser = mPrefs.getUser();
        // The listener is set only when the target fragment implements CaptureEmailListener;
        // otherwise it stays null and success skips the notification.
        if (getTargetFragment() instanceof CaptureEmailListener) {
            mListener = (CaptureEmailListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        setFullscreen(true);

        View result = inflater.inflate(R.layout.fragment_capture_email, container, false);

        mEmail = byId(result, R.id.capture_email_email);
        mPassword = byId(result, R.id.capture_email_password);
        mConfirmPassword = byId(result, R.id.capture_email_confirm_password);
        byIdWithClick(result, R.id.capture_email_submit, mSubmitEmailListener);
        mEmailOptIn = byId(result, R.id.capture_email_checkbox);
        setupLoginButton(result);

        // Decodes the type stored by newInstance; the switch below shows or hides copy blocks by
        // it.
        mType = UserType.valueOf(getArguments().getString(USER_TYPE));

        switch (mType) {
            case ACCOUNT:
                // ACCOUNT shows the non-deposit copy and leaves the bullet list as the layout
                // defines it; DEPOSITOR shows the deposit copy and hides both the bullet list and
                // the non-deposit copy.
                byId(result, R.id.capture_email_non_deposit_copy).setVisibility(View.VISIBLE);
                byId(result, R.id.capture_email_deposit_copy).setVisibility(View.GONE);
                break;
            case DEPOSITOR:
                byId(result, R.id.capture_email_deposit_copy).setVisibility(View.VISIBLE);
                byId(result, R.id.save_account_bullet_list).setVisibility(View.GONE);
                byId(result, R.id.capture_email_non_deposit_copy).setVisibility(View.GONE);
                break;
        }

        // In virtual-currency-only mode the deposit text is replaced, whichever user type was
        // passed.
        if (LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly()) {
            FontTextView depositText = byId(result, R.id.capture_email_deposit_text_view);
            depositText.setText(R.string.purchase_save_account_copy);
        }
        setupBackgroundByGradient(result);
        return result;
    }

    /**
     * Reads the gradient colours stored under the key and paints them top to bottom. On any
     * exception the layout's own background stays and false is returned; onCreateView ignores the
     * result.
     */
    private boolean setupBackgroundByGradient(View view) {
        try{
            int[] gradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", getContext());
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradients);
            view.setBackgroundDrawable(gd);
            System.out.println("Succesfully setup layout by gradient");
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private Callback<User> getUpdateEmailCallback() {
        // The activity and fragment manager are captured at submit time, and the callback uses
        // these captured references.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The generated password is cleared and the returned user is stored. The typed
                // password is then saved under the returned username, which is the credential the
                // next submit sends as old_password.
                LanravoUserPreferences.instance(activity).removeGeneratedPassword();
                LanravoUserPreferences.instance(activity).updateUser(user);
                ProgressModalDialog.dismiss(fragmentManager);
                LanravoPreferences.instance(activity).setShouldForceSaveAccount(false);
                mPrefs.updateUser(user);
                authController.updateAccountPassword(user.getUsername(), mPassword.getText().toString());
                // The event tells the React side to refresh the user summary before the overlay
                // closes.
                HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");
                dismiss();
                if (mListener != null) {
                    mListener.onAccountSaved();
                }
                mUpdating = false;
            }
            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                GeneralAlertDialog dialog;
                // The server error's param field picks the message: "email" builds an
                // email-validation dialog from the raw error, "password" gives the
                // invalid-password text, and anything else gives the general error.
                Error lanravoError = GeneralAlertDialog.errorFromRetrofitError(error);
                if (isEmailError(lanravoError)) {
                    dialog = GeneralAlertDialog
                        .newInstance(error, GeneralAlertDialogType.EMAIL_VALIDATION_ERROR);
                } else if (isPasswordError(lanravoError)) {
                    dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_password_not_valid));
                } else {
                    dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_general_error_msg));
                }

                mUpdating = false;

                if (dialog != null) {
                    // The button flags are set through static setters just before showing, so this
                    // dialog shows only the OK button.
                    GeneralAlertDialog.setShowCancelButton(false);
                    GeneralAlertDialog.setShowOkButton(true);
                    dialog.show(fragmentManager);
                }
            }
        };
    }

    private boolean isEmailError(Error e) {
        return "email".equals(e.param);
    }

    private boolean isPasswordError(Error e) {
        return "password".equals(e.param);
    }

    /**
     * Opens SignInFragment with no container, targeting this fragment with request code 1, and
     * puts it on the back stack so Back removes it.
     */
    private void setupLoginButton(View v) {
        Button button = v.findViewById(R.id.capture_user_login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInFragment frag = new SignInFragment();
                frag.setTargetFragment(CaptureEmailFragment.this,1);

                getFragmentManager().beginTransaction()
                    .add(frag, SignInFragment.TAG)
                    .addToBackStack(null).commit();
            }
        });
    }

    private View.OnClickListener mSubmitEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mUpdating) {
                mUpdating = true;

                String password = mPassword.getText().toString();
                String confirmPassword = mConfirmPassword.getText().toString();
                GeneralAlertDialog dialog;
                // Matching is checked before validity. A mismatch or an invalid password shows a
                // dialog and resets mUpdating at once, because no request was sent.
                if (password.equals(confirmPassword)) {
                    if(!PasswordValidation.isValid(confirmPassword)) {
                        dialog = GeneralAlertDialog
                            .newInstance(getString(PasswordValidation.getErrorMessageResourceId()), false, true);
                        dialog.show(getFragmentManager());
                        mUpdating = false;
                    } else {
                        ProgressModalDialog.show(getFragmentManager());
                        UserApi.UserPatch userPatch = new UserApi.UserPatch();
                        userPatch.email = mEmail.getText().toString();
                        userPatch.password = password;
                        // The old password is the credential the auth controller holds for the
                        // current username.
                        userPatch.old_password = authController.getUserCredential(mUser.getUsername());
                        userPatch.email_opt_in = mEmailOptIn.isChecked();
                        userPatch.username = mUser.getUsername();
                        mUserApi.updateUser(mUser.getId(), userPatch, getUpdateEmailCallback());
                    }
                } else {
                    dialog = GeneralAlertDialog.newInstance(R.string.skz_password_match_error, false, true);
                    dialog.show(getFragmentManager());
                    mUpdating = false;
                }
            }
        }
    };
}
