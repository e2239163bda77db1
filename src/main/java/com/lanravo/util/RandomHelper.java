package com.lanravo.util;

import java.security.SecureRandom;

public class RandomHelper {

    private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final int TEMP_PASSWORD_LENGTH = 16;

    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * A random password for an account created before the player picks one. It is longer than
     * PasswordValidation requires, so it always passes that check.
     */
    public static String generateTempPassword() {
        StringBuilder password = new StringBuilder(Math.max(TEMP_PASSWORD_LENGTH, PasswordValidation.MIN_LENGTH));
        for (int i = 0; i < Math.max(TEMP_PASSWORD_LENGTH, PasswordValidation.MIN_LENGTH); i++) {
            password.append(CHARACTERS.charAt(sRandom.nextInt(CHARACTERS.length())));
        }
        return password.toString();
    }
}
