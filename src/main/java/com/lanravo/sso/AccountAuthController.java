package com.lanravo.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.lanravo.model.User;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's Lanravo accounts on this device, kept with Android's AccountManager under the
 * account type {@link #ACCOUNT_TYPE}: one account per username, holding its password and the
 * user's id.
 */
public class AccountAuthController {

    private static final String TAG = "AccountAuthController";

    public static final String ACCOUNT_TYPE = "com.lanravo.account";
    private static final String KEY_USER_ID = "userId";

    private static AccountAuthController sInstance;

    private final AccountManager mAccountManager;

    private AccountAuthController(Context context) {
        mAccountManager = AccountManager.get(context);
    }

    public static synchronized AccountAuthController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountAuthController(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Stores the user's account with this password; an account with the same username gets the
     * new password.
     */
    public void addAccount(User user, String password) {
        Account existing = findAccount(user.getUsername());
        if (existing != null) {
            mAccountManager.setPassword(existing, password);
            mAccountManager.setUserData(existing, KEY_USER_ID, user.getId());
        } else {
            Bundle userData = new Bundle();
            userData.putString(KEY_USER_ID, user.getId());
            mAccountManager.addAccountExplicitly(new Account(user.getUsername(), ACCOUNT_TYPE), password, userData);
        }
        ContraUtils.log(TAG, "d", "Account stored: " + user.getUsername());
    }

    public int getAccountCount() {
        return mAccountManager.getAccountsByType(ACCOUNT_TYPE).length;
    }

    public List<LanravoAccount> getLanravoAccounts() {
        List<LanravoAccount> accounts = new ArrayList<>();
        for (Account account : mAccountManager.getAccountsByType(ACCOUNT_TYPE)) {
            accounts.add(new LanravoAccount(account));
        }
        return accounts;
    }

    /**
     * The password stored for this username, or null when there is no such account.
     */
    public String getUserCredential(String accountName) {
        Account account = findAccount(accountName);
        return account == null ? null : mAccountManager.getPassword(account);
    }

    /**
     * Stores a new password for this username, adding the account if it is not stored yet.
     */
    public void updateAccountPassword(String accountName, String password) {
        Account account = findAccount(accountName);
        if (account != null) {
            mAccountManager.setPassword(account, password);
        } else {
            mAccountManager.addAccountExplicitly(new Account(accountName, ACCOUNT_TYPE), password, null);
        }
    }

    /**
     * Moves the stored account to the new username, with its password and user id.
     */
    public void updateUserName(String oldName, String newName) {
        Account oldAccount = findAccount(oldName);
        if (oldAccount == null || newName == null || newName.equals(oldName)) {
            ContraUtils.log(TAG, "w", "No stored account to rename: " + oldName);
            return;
        }
        String password = mAccountManager.getPassword(oldAccount);
        Bundle userData = new Bundle();
        userData.putString(KEY_USER_ID, mAccountManager.getUserData(oldAccount, KEY_USER_ID));
        mAccountManager.addAccountExplicitly(new Account(newName, ACCOUNT_TYPE), password, userData);
        removeAccount(oldAccount);
    }

    @SuppressWarnings("deprecation")
    private void removeAccount(Account account) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mAccountManager.removeAccountExplicitly(account);
        } else {
            mAccountManager.removeAccount(account, null, null);
        }
    }

    private Account findAccount(String accountName) {
        if (accountName == null) {
            return null;
        }
        for (Account account : mAccountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (accountName.equals(account.name)) {
                return account;
            }
        }
        return null;
    }
}
