// Stand-in for the React Native PayPal plug-in's module: no payment methods; destroy has nothing to release.
package br.com.vizir.rn.paypal;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class PayPal extends ReactContextBaseJavaModule {

    public PayPal(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PayPal";
    }

    public void destroy() {
    }
}
