package com.lanravo.util;

import android.app.Application;
import android.util.Log;

public final class ContraUtils {
    String TAG = "LANRAVO";


    public static void log (String tag, String logType, String message)
    {
        log(tag, logType, null, message);
    }

    /**
     * logType must not be null, since switching on a null String throws. Unknown types are dropped
     * without output.
     */
    public static void log (String tag, String logType, Throwable throwError, String message)
    {

        // Before preferences exist, this fetches the Application through ActivityThread by
        // reflection to create them. If that fails, the message is dropped.
        if (LanravoPreferences.instance() == null) {

            try {

                Class<?> activityThreadC = Class.forName("android.app.ActivityThread");
                Application a = (Application) activityThreadC.getDeclaredMethod("currentApplication").invoke(null);

                LanravoPreferences.instance(a);

            } catch (Exception ex) {

               ex.printStackTrace();

                return;
            }
        }

        // Nothing is logged unless logging is enabled in preferences.
        if(LanravoPreferences.instance().getLoggingStatus())
        {
            boolean exists = true;

            if(throwError == null) exists = false;

            switch (logType)
            {
                case "v":
                    if(exists) Log.v(tag, message, throwError);
                    else Log.v(tag, message);
                    break;

                // "d" messages go out at info level.
                case "d":
                    if(exists) Log.i(tag, message, throwError);
                    else Log.i(tag, message);
                    break;

                case "i":
                    if(exists) Log.i(tag, message, throwError);
                    else Log.i(tag, message);
                    break;

                case "w":
                    if(exists) Log.w(tag, message, throwError);
                    else Log.w(tag, message);
                    break;

                case "e":
                    if(exists) Log.e(tag, message, throwError);
                    else Log.e(tag, message);
                    break;

                default:
                    break;

            }

        }
    }

}
