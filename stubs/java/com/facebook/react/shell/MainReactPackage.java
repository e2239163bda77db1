// Stand-in for React Native's MainReactPackage: the stock package, here with no modules and no view managers.
package com.facebook.react.shell;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class MainReactPackage extends LazyReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // React Native's provider describes the package's modules; this anonymous one describes
        // none.
        return new ReactModuleInfoProvider() {
        };
    }
}
