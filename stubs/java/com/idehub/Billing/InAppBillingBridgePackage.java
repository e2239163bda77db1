// Stand-in for the React Native in-app billing plug-in's package: no billing service here, so nothing is ever bought (unpaid).
package com.idehub.Billing;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingBridgePackage implements ReactPackage {

    private static final String TAG = "InAppBillingBridge";

    /**
     * No purchase flow starts here, so a result completes no purchase.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "result " + resultCode + " for request " + requestCode + ": no purchase was started");
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
