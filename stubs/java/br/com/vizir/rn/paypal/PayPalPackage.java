// Stand-in for the React Native PayPal plug-in's package: gives the PayPal module; no payment flow runs here.
package br.com.vizir.rn.paypal;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.stub.react.EmptyReactPackage;

import java.util.ArrayList;
import java.util.List;

public class PayPalPackage extends EmptyReactPackage {

    private static final String TAG = "PayPalPackage";

    /**
     * The activity and request code would start the payment screen; no payment starts here, so
     * neither is kept.
     */
    public PayPalPackage(Activity activity, int requestCode) {
    }

    public void updateContext(Activity activity) {
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "result " + resultCode + " for request " + requestCode + ": no payment was started");
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new PayPal(reactContext));
        return modules;
    }
}
