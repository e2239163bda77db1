package com.lanravo.util;

import com.lanravo.R;

/**
 * The rule a new password must meet: at least MIN_LENGTH characters.
 */
public class PasswordValidation {

    public static final int MIN_LENGTH = 6;

    public static boolean isValid(String password) {
        return password != null && password.length() >= MIN_LENGTH;
    }

    /**
     * The message that tells the user the rule a password failed.
     */
    public static int getErrorMessageResourceId() {
        return R.string.skz_password_validation_error;
    }
}
