// Stand-in for React Native's NativeViewHierarchyManager: resolves a view tag to a view of the current activity.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.ReactContext;

public class NativeViewHierarchyManager {

    private final ReactContext mReactContext;

    NativeViewHierarchyManager(ReactContext reactContext) {
        mReactContext = reactContext;
    }

    /**
     * The tag is taken as a view id in the current activity; null when there is no activity or
     * no such view.
     */
    public View resolveView(int tag) {
        Activity activity = mReactContext.getCurrentActivity();
        return activity == null ? null : activity.findViewById(tag);
    }
}
