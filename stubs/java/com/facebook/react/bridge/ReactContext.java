// Stand-in for React Native's ReactContext: holds the native modules, the current activity and the event emitter to JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {

    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter();
    private volatile List<NativeModule> mNativeModules;
    private volatile WeakReference<Activity> mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Called once by ReactInstanceManager with every module of its packages; from then on the
     * catalyst instance counts as active.
     */
    public void initializeWithModules(List<NativeModule> modules) {
        mNativeModules = new ArrayList<>(modules);
    }

    public boolean hasActiveCatalystInstance() {
        return mNativeModules != null;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        List<NativeModule> modules = mNativeModules;
        if (modules == null) {
            throw new IllegalStateException("Native module " + nativeModuleInterface.getSimpleName() + " asked for before the React context was set up");
        }
        for (NativeModule module : modules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    /**
     * Only the device event emitter exists on the JS side of this stand-in.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        return jsInterface.cast(mEventEmitter);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    /**
     * The activity last given to onHostResume, or null.
     */
    public Activity getCurrentActivity() {
        WeakReference<Activity> activity = mCurrentActivity;
        return activity == null ? null : activity.get();
    }
}
