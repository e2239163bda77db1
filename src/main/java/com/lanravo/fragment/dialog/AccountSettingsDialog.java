package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

/**
 * Shows the settings of the signed-in account: its username and email.
 */
public class AccountSettingsDialog extends OverlayDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_account_settings, container, false);

        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        ((TextView) byId(view, R.id.account_settings_username)).setText(user.getUsername());
        ((TextView) byId(view, R.id.account_settings_email)).setText(user.getEmail());
        byId(view, R.id.account_settings_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
