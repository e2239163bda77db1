/*
 * A conditional logging wrapper: messages reach android.util.Log only while LanravoPreferences
 * reports logging enabled. If the preferences singleton has not been created yet, it is created
 * from the current Application, obtained by reflection on ActivityThread. If that fails, the
 * message is dropped.
 */
package com.lanravo.util;

import android.app.Application;
import android.util.Log;

public final class ContraUtils {
    String TAG = "LANRAVO";


    /**
     * Passes a null throwable, which selects the Log overloads without one.
     */
    public static void log (String tag, String logType, String message)
    {
        log(tag, logType, null, message);
    }

    public static void log (String tag, String logType, Throwable throwable, String message)
    {

        // Checked before every message, so a log call can be the first thing that creates the
        // preferences.
        if (LanravoPreferences.instance() == null) {

            try {

                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Application application = (Application) activityThreadClass.getDeclaredMethod("currentApplication").invoke(null);

                LanravoPreferences.instance(application);

            } catch (Exception ex) {

               ex.printStackTrace();

                return;
            }
        }

        if(LanravoPreferences.instance().getLoggingStatus())
        {
            boolean hasThrowable = true;

            if(throwable == null) hasThrowable = false;

            // Unknown log types are ignored, and "d" is written at info level, like "i".
            switch (logType)
            {
                case "v":
                    if(hasThrowable) Log.v(tag, message, throwable);
                    else Log.v(tag, message);
                    break;

                case "d":
                    if(hasThrowable) Log.i(tag, message, throwable);
                    else Log.i(tag, message);
                    break;

                case "i":
                    if(hasThrowable) Log.i(tag, message, throwable);
                    else Log.i(tag, message);
                    break;

                case "w":
                    if(hasThrowable) Log.w(tag, message, throwable);
                    else Log.w(tag, message);
                    break;

                case "e":
                    if(hasThrowable) Log.e(tag, message, throwable);
                    else Log.e(tag, message);
                    break;

                default:
                    break;

            }

        }
    }

}
