package com.lanravo.util;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers ExtraDimensionsModule, which tells the JS side the screen's extra dimensions.
 */
public class ExtraDimensionsPackage implements ReactPackage {

    // Weak, so the package kept by the React instance does not keep a finished activity alive.
    private final WeakReference<Activity> mActivity;

    public ExtraDimensionsPackage(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ExtraDimensionsModule(reactContext, mActivity.get()));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
