// Stand-in for Facebook's FLog logger: writes to android.util.Log.
package com.facebook.common.logging;

import android.util.Log;

public class FLog {

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
