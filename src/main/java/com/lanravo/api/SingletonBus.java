package com.lanravo.api;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide Otto bus for screen events. Events are delivered on the main thread whichever
 * thread posts them. While paused (no screen in front to receive them) events are held, and they
 * are delivered in order once the bus is unpaused.
 */
public enum SingletonBus {
    INSTANCE;

    private final Bus mBus = new Bus(ThreadEnforcer.ANY);
    private final List<Object> mHeldEvents = new ArrayList<>();
    private boolean mPaused;
    private Handler mMainHandler;

    public void register(Object subscriber) {
        mBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        mBus.unregister(subscriber);
    }

    public void post(final Object event) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                deliver(event);
            }
        });
    }

    /**
     * Unpausing delivers the held events on the main thread, oldest first.
     */
    public void setPaused(boolean paused) {
        synchronized (mHeldEvents) {
            mPaused = paused;
        }
        if (!paused) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    deliverHeld();
                }
            });
        }
    }

    /**
     * Runs at once on the main thread, or posts to it from any other.
     */
    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler().post(runnable);
        }
    }

    private void deliver(Object event) {
        synchronized (mHeldEvents) {
            if (mPaused) {
                mHeldEvents.add(event);
                return;
            }
        }
        mBus.post(event);
    }

    private void deliverHeld() {
        List<Object> events;
        synchronized (mHeldEvents) {
            if (mPaused) {
                return;
            }
            events = new ArrayList<>(mHeldEvents);
            mHeldEvents.clear();
        }
        for (Object event : events) {
            mBus.post(event);
        }
    }

    private synchronized Handler mainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }
}
