/*
 * Shows the withdrawal amount and the stored player's email at once, then on every resume fetches
 * the player's personal info (name, phone, shipping address) from the server and fills it in.
 * Cancel goes back without sending anything. Submit posts a withdrawal request for the amount with
 * the optional code, and mSubmitting keeps a second tap from sending another while one is in
 * flight. On success a confirmation alert is shown and the back stack is popped twice; on failure
 * an alert shows the server's message or a general one. Both network calls capture the
 * FragmentManager before they start and dismiss the progress modal through it.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Error;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Second step of a cash withdrawal: shows the player's personal details for confirmation and
 * Submit sends the withdrawal of the amount chosen on the cash-out screen, with its optional
 * withdrawal code.
 */
public class WithdrawalPersonalInfoFragment extends BaseHomeFragment {

    /**
     * Log tag for failures to load the personal info.
     */
    private static final String TAG = "WithdrawalPersonalInfo";
    /**
     * Argument keys: newInstance writes them and onCreate reads them back, so the values survive
     * the fragment being recreated.
     */
    private static final String ARG_AMOUNT = "withdrawal_amount";
    private static final String ARG_CODE = "withdrawal_code";

    private View mView;
    private String mAmount;
    private String mCode;
    private User mUser;
    /**
     * True from a Submit tap until that request succeeds or fails; taps in between are ignored.
     */
    private boolean mSubmitting;

    public static WithdrawalPersonalInfoFragment newInstance(String amount) {
        // With no withdrawal code, the request is sent with a null code.
        return newInstance(amount, null);
    }

    public static WithdrawalPersonalInfoFragment newInstance(String amount, String code) {
        WithdrawalPersonalInfoFragment fragment = new WithdrawalPersonalInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AMOUNT, amount);
        args.putString(ARG_CODE, code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        // BaseLanravoFragment gives this title to the activity each time the fragment resumes.
        return getString(R.string.skz_withdrawal_funds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The amount must be a string that BigDecimal can parse, such as "25.50", because submit
        // converts it; it is shown on screen as given.
        mAmount = getArguments().getString(ARG_AMOUNT);
        mCode = getArguments().getString(ARG_CODE);
        // The logged-in user from preferences. Its id and email are read without a null check, so
        // a user must be stored before this screen opens.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_withdrawal_personal_info, container, false);

        ((TextView) byId(mView, R.id.withdrawal_info_amount))
                .setText(getString(R.string.skz_withdrawal_confirm_amount, mAmount));
        ((TextView) byId(mView, R.id.withdrawal_info_email)).setText(mUser.getEmail());

        byIdWithClick(mView, R.id.withdrawal_info_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen; nothing is sent.
                getActivity().onBackPressed();
            }
        });
        byIdWithClick(mView, R.id.withdrawal_info_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the details are fetched again each time the screen comes back
        // to the front.
        loadPersonalInfo();
    }

    private void loadPersonalInfo() {
        // Taken now: the answer can arrive after this screen has gone.
        final FragmentManager manager = getFragmentManager();
        // Dismissed in both callbacks, so a failed load does not leave the modal up; a failure is
        // only logged and the detail fields stay as they were.
        showProgressModal();
        ApiClient.getInstance(getActivity()).user().getUserPersonalInfo(mUser.getId(), new Callback<UserPersonalInfo>() {
            @Override
            public void success(UserPersonalInfo info, Response response) {
                ProgressModalDialog.dismiss(manager);
                showPersonalInfo(info);
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(manager);
                ContraUtils.log(TAG, "e", "Could not load personal info: " + error.getMessage());
            }
        });
    }

    private void showPersonalInfo(UserPersonalInfo info) {
        // Skips when no view has been built or the server sent no body.
        if (mView == null || info == null) {
            return;
        }
        ((TextView) byId(mView, R.id.withdrawal_info_name))
                .setText(join(" ", info.getFirstName(), info.getLastName()));
        ((TextView) byId(mView, R.id.withdrawal_info_phone)).setText(info.getPhoneNumber());

        UserPersonalInfo.Address address = info.getShippingAddress();
        // With no shipping address, the field is set to an empty string.
        String addressText = "";
        if (address != null) {
            // Empty parts drop out at both levels. If only a city and a country are present, the
            // result is the city, one newline, then the country, with no blank line where the
            // street would be.
            addressText = join("\n",
                    join(" ", address.getAddressLineOne(), address.getAddressLineTwo()),
                    join(" ", address.getCity(), address.getState(), address.getZip()),
                    address.getCountry());
        }
        ((TextView) byId(mView, R.id.withdrawal_info_address)).setText(addressText);
    }

    /**
     * Joins the non-empty parts with the separator.
     */
    private static String join(String separator, String... parts) {
        // For example, join(" ", "A", null, "", "B") keeps "A" and "B" and returns "A B". If every
        // part is empty, the result is an empty string.
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                present.add(part);
            }
        }
        return TextUtils.join(separator, present);
    }

    private void submit() {
        // A request is already in flight; the tap is dropped.
        if (mSubmitting) {
            return;
        }
        // Set before the request is built and cleared only in the callbacks.
        mSubmitting = true;

        UserApi.WithdrawalRequest request = new UserApi.WithdrawalRequest();
        // Parsed exactly from the argument string, so "10.10" stays 10.10 with no binary rounding.
        request.amount = new BigDecimal(mAmount);
        request.code = mCode;

        // Taken now: the answer can arrive after this screen has gone.
        final FragmentManager manager = getFragmentManager();
        // Read before the request because getString needs the fragment attached to its activity,
        // which it may not be when the answer arrives.
        final String generalError = getString(R.string.skz_general_error_msg);
        showProgressModal();
        ApiClient.getInstance(getActivity()).user().requestWithdrawal(mUser.getId(), request, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                mSubmitting = false;
                ProgressModalDialog.dismiss(manager);
                // show() adds the alert without a back-stack entry, so the two pops below leave it
                // showing.
                GeneralAlertDialog.newInstance(R.string.skz_withdrawal_submitted, false, true).show(manager);
                // Back past the cash-out screen to where the withdrawal started.
                manager.popBackStack();
                manager.popBackStack();
            }

            @Override
            public void failure(RetrofitError error) {
                // Cleared so the player can tap Submit again.
                mSubmitting = false;
                ProgressModalDialog.dismiss(manager);
                Error lanravoError = GeneralAlertDialog.errorFromRetrofitError(error);
                // The server's message is used when the error body carries a non-empty one;
                // otherwise the general text. A network failure has no response, so it gets the
                // general text.
                String message = lanravoError != null && !TextUtils.isEmpty(lanravoError.message)
                        ? lanravoError.message
                        : generalError;
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(message);
                // These setters must come after newInstance, which resets the static button
                // settings.
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                dialog.show(manager);
            }
        });
    }
}
