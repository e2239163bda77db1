package com.lanravo.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's own native modules and views for the JS side: LanravoModule, the style, user and
 * versus managers, and the spotlight view.
 */
public class LanravoReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LanravoModule(reactContext));
        modules.add(new ReactStyleManagerModule(reactContext));
        modules.add(new ReactUserManagerModule(reactContext));
        modules.add(new ReactVersusManagerModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> managers = new ArrayList<>();
        managers.add(new SpotlightMaskedViewManager());
        return managers;
    }
}
