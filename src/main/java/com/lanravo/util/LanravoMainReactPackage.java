package com.lanravo.util;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.api.LanravoInterceptor;

import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Wraps the MainReactPackage and uses it to set up an OkHttpClient that includes an interceptor
 */

public class LanravoMainReactPackage extends LazyReactPackage {

    private MainReactPackage mMainReactPackage;

    public LanravoMainReactPackage() {
        super();
        // Take an existing OkHTTP Client and build with a built in interceptor
        OkHttpClient okHttpClient = OkHttpClientProvider.createClient();
        // This replaces the client that React Native networking uses, so later requests pass
        // through LanravoInterceptor. It runs before the wrapped package is built.
        OkHttpClientProvider.replaceOkHttpClient(okHttpClient.newBuilder()
                .addInterceptor(new LanravoInterceptor.Creator().create()).build());
        mMainReactPackage = new MainReactPackage();
    }

    /**
     * View managers, module info and native modules all come unchanged from the wrapped
     * MainReactPackage.
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return mMainReactPackage.createViewManagers(reactContext);
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return mMainReactPackage.getReactModuleInfoProvider();
    }

    @Override
    public List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext) {
        return mMainReactPackage.getNativeModules(reactContext);
    }
}
