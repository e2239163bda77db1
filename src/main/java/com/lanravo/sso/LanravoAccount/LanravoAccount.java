package com.lanravo.sso.LanravoAccount;

import android.accounts.Account;

/**
 * A Lanravo account stored on the device; its name is the username.
 */
public class LanravoAccount {

    private final Account mAccount;

    public LanravoAccount(Account account) {
        mAccount = account;
    }

    public String getName() {
        return mAccount.name;
    }
}
