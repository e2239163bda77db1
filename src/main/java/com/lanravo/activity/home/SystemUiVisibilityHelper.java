/*
 * Relays the home screen's system UI visibility to React as one named event:
 * setInitialUiVisibility reports hidden and hides the navigation bar, and the listener from
 * setupSystemUiVisibilityListener reports each later change.
 */
package com.lanravo.activity.home;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.lanravo.activity.HomeActivity;

/**
 * Forwards system UI visibility changes of the home screen to React.
 */
class SystemUiVisibilityHelper {
    @VisibleForTesting
    static final String SYS_UI_VISIBILITY_CHANGE = "onSystemUiVisibilityChange";

    private SystemUiVisibilityHelper() {}

    /**
     * Emits whether the system UI is visible while the HomeActivity has window focus.
     */
    static void setupSystemUiVisibilityListener(@NonNull Activity activity, @NonNull HomeActivity.ReactEmitter emitter) {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Changes that arrive while no HomeActivity exists or it lacks window
                        // focus are dropped, not queued.
                        if (HomeActivity.getHomeActivity() == null || !HomeActivity.getHomeActivity().hasWindowFocus()) {
                            return;
                        }

                        // A visibility of 0 means no system UI flag is set, so true means fully
                        // shown; any flag, such as hide-navigation, gives false.
                        emitter.emit(SYS_UI_VISIBILITY_CHANGE, visibility == 0);
                    }
                });
    }

    static void setInitialUiVisibility(@NonNull Activity activity, @NonNull HomeActivity.ReactEmitter emitter) {
        emitter.emit(SYS_UI_VISIBILITY_CHANGE, false);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
