// Stand-in for grafika's GlUtil: checks for a GL error after an operation. The stand-in renderer raises no GL
// errors, so the check only logs the operation.
package com.android.grafika.gles;

import android.util.Log;

public class GlUtil {

    private static final String TAG = "Grafika";

    public static void checkGlError(String op) {
        Log.d(TAG, op + ": glError 0x0");
    }
}
