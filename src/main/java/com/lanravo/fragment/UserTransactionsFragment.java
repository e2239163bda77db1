/*
 * Fills the balance screen from the user stored in LanravoUserPreferences as soon as the view is
 * built. On each onResume it fetches the user from the server, stores the result with updateUser
 * and draws it over the old values. showBalances writes cash and bonus through the
 * skz_withdrawal_format string, and Z as a plain number. A failed fetch changes nothing on screen.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The account balance: cash, the bonus part of it, and Z. The stored user is shown at once and
 * replaced by a fresh copy from the server.
 */
public class UserTransactionsFragment extends BaseHomeFragment {

    private View mView;

    @Override
    public String getTitle() {
        return getString(R.string.skz_my_account_balance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_user_transactions, container, false);
        showBalances(LanravoUserPreferences.instance(getActivity()).getUser());
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back to this screen fetches the
        // balances again.
        refreshUser();
    }

    private void refreshUser() {
        // Taken now: the answer can arrive after this screen has gone.
        final FragmentManager manager = getFragmentManager();
        // Both callbacks close the progress modal before anything else, using the manager captured
        // above.
        showProgressModal();
        ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                ProgressModalDialog.dismiss(manager);
                // Once detached there is no activity to reach the preferences, so the fresh user
                // is neither stored nor drawn.
                if (getActivity() == null) {
                    return;
                }
                LanravoUserPreferences.instance(getActivity()).updateUser(user);
                showBalances(user);
            }

            @Override
            public void failure(RetrofitError error) {
                // The stored balances stay on screen.
                ProgressModalDialog.dismiss(manager);
            }
        });
    }

    private void showBalances(User user) {
        // Covers a missing stored user and a call made before onCreateView has inflated the
        // layout.
        if (user == null || mView == null) {
            return;
        }
        ((TextView) byId(mView, R.id.user_transactions_cash))
                .setText(getString(R.string.skz_withdrawal_format, user.getCashBalance()));
        ((TextView) byId(mView, R.id.user_transactions_bonus))
                .setText(getString(R.string.skz_withdrawal_format, user.getBonusBalance()));
        ((TextView) byId(mView, R.id.user_transactions_z))
                .setText(String.valueOf(user.getZBalance()));
    }
}
