// Stand-in for React Native's DeviceEventManagerModule: its device event emitter logs each event sent to JS and keeps the recent ones.
package com.facebook.react.modules.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventManagerModule {

    private static final String TAG = "ReactEvents";
    private static final int MAX_RECENT_EVENTS = 100;
    private static final List<Event> sRecentEvents = new ArrayList<>();

    /**
     * An event sent to JS: its name and payload (null, a boxed value or a bridge map).
     */
    public static class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    public static class RCTDeviceEventEmitter {
        public void emit(String eventName, Object data) {
            Event event = new Event(eventName, data);
            Log.i(TAG, event.toString());
            synchronized (sRecentEvents) {
                sRecentEvents.add(event);
                if (sRecentEvents.size() > MAX_RECENT_EVENTS) {
                    sRecentEvents.remove(0);
                }
            }
        }
    }

    /**
     * The last events emitted in this process, oldest first.
     */
    public static List<Event> getRecentEvents() {
        synchronized (sRecentEvents) {
            return new ArrayList<>(sRecentEvents);
        }
    }
}
