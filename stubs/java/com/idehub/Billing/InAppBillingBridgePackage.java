// Stand-in for the React Native in-app billing plug-in's package: no billing service here, so nothing is ever bought (unpaid).
package com.idehub.Billing;

import android.content.Intent;
import android.util.Log;

import com.lanravo.stub.react.EmptyReactPackage;

public class InAppBillingBridgePackage extends EmptyReactPackage {

    private static final String TAG = "InAppBillingBridge";

    /**
     * No purchase flow starts here, so a result completes no purchase.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "result " + resultCode + " for request " + requestCode + ": no purchase was started");
    }
}
