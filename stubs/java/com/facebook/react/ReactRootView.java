// Stand-in for React Native's ReactRootView: a plain FrameLayout whose start builds the React context.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    private static final String TAG = "ReactRootView";

    private String mJSModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    /**
     * No JS app runs; the manager builds its context (once) so the native modules exist.
     */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle launchOptions) {
        mJSModuleName = moduleName;
        Log.i(TAG, "startReactApplication " + moduleName + " with options " + (launchOptions == null ? null : launchOptions.keySet()));
        reactInstanceManager.createReactContextInBackground();
    }

    public void unmountReactApplication() {
        Log.i(TAG, "unmountReactApplication " + mJSModuleName);
        mJSModuleName = null;
    }
}
