// Stand-in for React Native's ReactContextBaseJavaModule: base of the Java modules that JS calls.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    /**
     * The activity last given to ReactInstanceManager.onHostResume, or null.
     */
    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    /**
     * Constants that JS reads once; none by default.
     */
    public Map<String, Object> getConstants() {
        return null;
    }

    public void onCatalystInstanceDestroy() {
    }
}
