/*
 * Reports the status bar height to JavaScript as the STATUS_BAR_HEIGHT constant, in dp: the
 * system's status_bar_height dimension in pixels divided by the display density. The activity is
 * held weakly, and its resources are used while it exists; otherwise the React application
 * context's resources are.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.res.Resources;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the JS side "ExtraDimensions" constants: STATUS_BAR_HEIGHT, the status bar's height in dp
 * as a Float.
 */
public class ExtraDimensionsModule extends ReactContextBaseJavaModule {

    private static final String STATUS_BAR_HEIGHT = "STATUS_BAR_HEIGHT";

    private final WeakReference<Activity> mActivity;

    public ExtraDimensionsModule(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public String getName() {
        return "ExtraDimensions";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put(STATUS_BAR_HEIGHT, getStatusBarHeight());
        return constants;
    }

    /**
     * Drops the activity this module measured with.
     */
    public void destroy() {
        // After this, getStatusBarHeight measures with the application context's resources.
        mActivity.clear();
    }

    private Float getStatusBarHeight() {
        Activity activity = mActivity.get();
        Resources resources = activity != null ? activity.getResources() : getReactApplicationContext().getResources();
        float density = resources.getDisplayMetrics().density;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimension, and the height is then 0.
        int heightPx = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        // For example 72 px at density 3.0 gives 24.0 dp.
        return heightPx / density;
    }
}
