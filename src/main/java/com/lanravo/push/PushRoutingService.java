package com.lanravo.push;

import android.app.Application;
import android.content.Context;

import com.lanravo.util.ApplicationBackgroundMonitor;
import com.squareup.otto.Bus;

/**
 * Routes received push messages: a {@link PushMessage} posted on {@link #PUSH_MESSAGE_BUS} reaches
 * the home screen while it is in front, which shows it as an in-app banner.
 */
public class PushRoutingService {

    public static final Bus PUSH_MESSAGE_BUS = new Bus();

    private static Application sMonitoredApplication;

    private PushRoutingService() {
    }

    /**
     * Registers the app's ApplicationBackgroundMonitor, once per Application.
     */
    public static synchronized void registerLifeCycleMonitor(Context context) {
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof Application) || appContext == sMonitoredApplication) {
            return;
        }
        sMonitoredApplication = (Application) appContext;
        sMonitoredApplication.registerActivityLifecycleCallbacks(new ApplicationBackgroundMonitor());
    }
}
