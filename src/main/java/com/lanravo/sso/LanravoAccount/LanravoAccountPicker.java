/*
 * Builds a dialog from the accounts AccountAuthController has stored, titled with the picker
 * string, and hands the result to the caller's handler: the account whose name was tapped, or null
 * when the user presses cancel or dismisses the dialog.
 */
package com.lanravo.sso.LanravoAccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanravo.R;
import com.lanravo.sso.AccountAuthController;

import java.util.List;

/**
 * A dialog listing the stored accounts by name.
 */
public class LanravoAccountPicker {

    public interface AccountPickerHandler {
        /**
         * @param account the picked account, or null when the dialog was cancelled
         */
        void completion(LanravoAccount account);
    }

    private LanravoAccountPicker() {
    }

    public static void displayAccountPicker(Context context, final AccountPickerHandler handler) {
        final List<LanravoAccount> accounts = AccountAuthController.getInstance(context).getLanravoAccounts();
        String[] names = new String[accounts.size()];
        // names[i] comes from accounts.get(i), so a row's position in the dialog is the same index
        // in accounts; tapping the second name gives which = 1 and accounts.get(1).
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).getName();
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.skz_account_picker_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.completion(accounts.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel button and a back press or outside touch (onCancel below)
                        // both report null, so the handler cannot tell them apart.
                        handler.completion(null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.completion(null);
                    }
                })
                .show();
    }
}
