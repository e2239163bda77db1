package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.util.ContraUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Analytics events with string attributes and numeric metrics, grouped in sessions. No analytics
 * service is connected: each event is logged and kept in memory ({@link #getEvents()}).
 */
public class CognitoTrackManager {

    private static final String TAG = "CognitoTrackManager";

    static final String SESSION_START = "_session.start";
    static final String SESSION_PAUSE = "_session.pause";
    static final String SESSION_RESUME = "_session.resume";

    private static CognitoTrackManager sInstance;

    private final List<Event> mEvents = new ArrayList<>();
    private String mSessionId;
    private boolean mSessionPaused;

    private CognitoTrackManager() {
    }

    /**
     * The one instance; the context may be null.
     */
    public static synchronized CognitoTrackManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new CognitoTrackManager();
        }
        return sInstance;
    }

    public void trackEvent(String eventName) {
        trackEvent(eventName, null, null);
    }

    /**
     * Records an event. Attribute values are kept as text; metric values that are not numbers are
     * left out. Either map may be null.
     */
    public synchronized void trackEvent(String eventName, Map<String, ?> attributes, Map<String, ?> metrics) {
        Map<String, String> eventAttributes = new LinkedHashMap<>();
        if (attributes != null) {
            for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
                eventAttributes.put(attribute.getKey(), String.valueOf(attribute.getValue()));
            }
        }
        Map<String, Double> eventMetrics = new LinkedHashMap<>();
        if (metrics != null) {
            for (Map.Entry<String, ?> metric : metrics.entrySet()) {
                Double value = toDouble(metric.getValue());
                if (value != null) {
                    eventMetrics.put(metric.getKey(), value);
                }
            }
        }
        Event event = new Event(eventName, eventAttributes, eventMetrics);
        mEvents.add(event);
        ContraUtils.log(TAG, "d", "Event: " + event);
    }

    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                return Double.valueOf(String.valueOf(value));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Starts a session, or resumes the paused one.
     */
    public synchronized void resumeSession() {
        if (mSessionId == null) {
            mSessionId = UUID.randomUUID().toString();
            mSessionPaused = false;
            trackEvent(SESSION_START);
        } else if (mSessionPaused) {
            mSessionPaused = false;
            trackEvent(SESSION_RESUME);
        }
    }

    public synchronized void pauseSession() {
        if (mSessionId != null && !mSessionPaused) {
            trackEvent(SESSION_PAUSE);
            mSessionPaused = true;
        }
    }

    /**
     * The events recorded in this process, oldest first.
     */
    public synchronized List<Event> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mEvents));
    }

    /**
     * One recorded event.
     */
    public static class Event {
        public final String name;
        public final Map<String, String> attributes;
        public final Map<String, Double> metrics;

        Event(String name, Map<String, String> attributes, Map<String, Double> metrics) {
            this.name = name;
            this.attributes = Collections.unmodifiableMap(attributes);
            this.metrics = Collections.unmodifiableMap(metrics);
        }

        @Override
        public String toString() {
            return name + " " + attributes + " " + metrics;
        }
    }
}
