package com.lanravo.util;

import android.content.Context;

public class UserUtils {

    /**
     * Fetches the current user from the server and stores it; listeners then get a
     * FooterUpdateEvent on the bus.
     */
    public static void updateUser(Context context) {
        LanravoUserPreferences.instance(context).updateUser(context);
    }
}
