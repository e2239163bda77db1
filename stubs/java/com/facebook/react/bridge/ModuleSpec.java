// Stand-in for React Native's ModuleSpec: a provider of one native module of a LazyReactPackage.
package com.facebook.react.bridge;

import javax.inject.Provider;

public class ModuleSpec {

    private final Provider<? extends NativeModule> mProvider;

    private ModuleSpec(Provider<? extends NativeModule> provider) {
        mProvider = provider;
    }

    /**
     * The type is taken for React Native's signature; every module is built eagerly here, so only
     * the provider is kept.
     */
    public static ModuleSpec nativeModuleSpec(Class<? extends NativeModule> type, Provider<? extends NativeModule> provider) {
        return new ModuleSpec(provider);
    }

    public Provider<? extends NativeModule> getProvider() {
        return mProvider;
    }
}
