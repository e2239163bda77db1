/*
 * Holds the current HomeActivity in a static field for this package and declares the component
 * that injects HomeActivity and HomeActivityControllerImpl. getActivity falls back to
 * HomeActivity.getHomeActivity when nothing was set, and ReactEmitterImpl sends each event to
 * HomeActivity's static emitter.
 */
package com.lanravo.activity.home;

import com.lanravo.activity.HomeActivity;

import dagger.Component;

import javax.inject.Singleton;

public class HomeActivityHelper
{
    /**
     * Static, so it stays set across calls until setActivity replaces it; setActivity(null) makes
     * the next getActivity fall back again.
     */
    private static HomeActivity mActivity;

    @Singleton
    @Component(modules = HomeActivityControllerImpl.HomeActivityModule.class)
    public interface HomeActivityComponent
    {
        void inject(HomeActivity homeActivity);

        void inject(HomeActivityControllerImpl homeActivityControllerImpl);
    }

    HomeActivityHelper() {}

    static void setActivity(HomeActivity activity)
    {
        mActivity = activity;
    }

    static HomeActivity getActivity()
    {
        if (mActivity == null)
        {
            // The fallback result is stored; if it is null, the next call tries again.
            mActivity = HomeActivity.getHomeActivity();
        }
        return mActivity;
    }

    public static class ReactEmitterImpl implements HomeActivity.ReactEmitter
    {
        ReactEmitterImpl() {}

        @Override
        public void emit(String eventName, boolean value)
        {
            HomeActivity.emitRCTDeviceEvent(eventName, value);
        }
    }
}
