// Stand-in for React Native's UIManagerModule: runs UI blocks on the main thread.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.UiThreadUtil;

public class UIManagerModule extends ReactContextBaseJavaModule {

    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public void addUIBlock(final UIBlock block) {
        final NativeViewHierarchyManager nativeViewHierarchyManager = new NativeViewHierarchyManager(getReactApplicationContext());
        // Posts at once; React Native runs the block with the next batch of UI operations.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                block.execute(nativeViewHierarchyManager);
            }
        });
    }
}
