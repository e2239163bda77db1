// Stand-in for React Native's ReactInstanceManager: builds the React context with the native modules of its packages; no JS engine runs.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    private static final String TAG = "ReactInstanceManager";

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager;
    private final List<ReactInstanceEventListener> mReactInstanceEventListeners = new CopyOnWriteArrayList<>();
    private volatile ReactContext mCurrentReactContext;
    private boolean mHasStartedCreatingInitialContext;
    private Activity mCurrentActivity;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;

    ReactInstanceManager(Application application, List<ReactPackage> packages, final boolean useDeveloperSupport) {
        mApplication = application;
        mPackages = new ArrayList<>(packages);
        mDevSupportManager = new DevSupportManager() {
            @Override
            public boolean getDevSupportEnabled() {
                return useDeveloperSupport;
            }
        };
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /**
     * Builds the context once; later calls do nothing. As in React Native the context is ready
     * later, on the main thread, where the listeners hear of it.
     */
    public synchronized void createReactContextInBackground() {
        if (mHasStartedCreatingInitialContext) {
            return;
        }
        mHasStartedCreatingInitialContext = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setupReactContext(createReactContext());
            }
        });
    }

    private ReactApplicationContext createReactContext() {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        // React Native's core package always supplies the UI manager
        modules.add(new UIManagerModule(reactContext));
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.initializeWithModules(modules);

        List<String> names = new ArrayList<>();
        for (NativeModule module : modules) {
            names.add(module.getName());
        }
        Log.i(TAG, "React context ready with native modules " + names);
        return reactContext;
    }

    private void setupReactContext(ReactApplicationContext reactContext) {
        mCurrentReactContext = reactContext;
        if (mCurrentActivity != null) {
            reactContext.onHostResume(mCurrentActivity);
        }
        // A listener may remove itself while being told; the list is copy-on-write
        for (ReactInstanceEventListener listener : mReactInstanceEventListeners) {
            listener.onReactContextInitialized(reactContext);
        }
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.remove(listener);
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mCurrentActivity = activity;
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            reactContext.onHostResume(activity);
        }
    }

    /**
     * As in React Native, pausing an activity other than the current one is an assertion error.
     */
    public void onHostPause(Activity activity) {
        if (activity != mCurrentActivity) {
            throw new AssertionError("Pausing an activity that is not the current activity: " + activity + ", current: " + mCurrentActivity);
        }
        mDefaultBackButtonImpl = null;
    }

    /**
     * The press goes to JS as "hardwareBackPress"; with no JS handler to take it, it then goes
     * back to the default handler, as React Native's JS does when no handler takes it.
     */
    public void onBackPressed() {
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
        }
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    /**
     * No module of this stand-in waits for an activity result.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + ": no module waits for it");
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    /**
     * There is no packager and no dev menu here.
     */
    public void showDevOptionsDialog() {
        Log.i(TAG, "showDevOptionsDialog: no dev menu without a packager");
    }
}
