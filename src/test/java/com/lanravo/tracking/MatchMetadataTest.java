/*
 * Checks that metadata added for a match in progress reaches the tracker as one analytics event
 * carrying at most ten string pairs, both from a Java HashMap and from a JSON string. setUp resets
 * the statics and takes the tracker instance, and lastMetadata reads the attributes of the newest
 * recorded event after asserting its name. The test ends by checking that a map of another type
 * records no event.
 */
package com.lanravo.tracking;

import com.lanravo.Lanravo;
import com.lanravo.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * Match metadata that a game adds for analytics, in its Java and its Unity (JSON) form.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchMetadataTest {

    /**
     * The tracker is taken afresh after the statics are reset in each setUp, so events from
     * earlier tests are not seen.
     */
    private CognitoTrackManager mTracker;

    @Before
    public void setUp() throws Exception {
        Host.resetStatics();
        mTracker = CognitoTrackManager.instance(null);
    }

    /**
     * Reads only the newest event, so each check must come right after the call it verifies. An
     * empty event list makes events.get(-1) throw.
     */
    private Map<String, String> lastMetadata() {
        List<CognitoTrackManager.Event> events = mTracker.getEvents();
        CognitoTrackManager.Event event = events.get(events.size() - 1);
        assertEquals(Lanravo.SKZ_PUBLISHER_ANALYTICS_EVENT, event.name);
        return event.attributes;
    }

    @Test
    public void metadataOverTenPairsIsCutToTenStringPairs() throws Exception {
        // The map has fourteen entries: one with an Integer value, one with an Integer key, and
        // twelve keyN/valueN string pairs. The loop below accepts only keyN mapped to valueN, so
        // the other two entries must be dropped and the rest cut to ten.
        HashMap<Object, Object> attributes = new HashMap<>();
        attributes.put("level", 3);
        attributes.put(7, "seven");
        for (int i = 0; i < 12; i++) {
            attributes.put("key" + i, "value" + i);
        }
        Lanravo.addMetadataForMatchInProgress(attributes, true);
        Map<String, String> sent = lastMetadata();
        assertEquals(10, sent.size());
        for (Map.Entry<String, String> pair : sent.entrySet()) {
            assertEquals(pair.getKey().replace("key", "value"), pair.getValue());
        }

        // Eleven JSON pairs, k0 to k10, with one boolean and ten numbers. Ten are expected back,
        // with values as text: true becomes "true" and 1 becomes "1".
        Lanravo.addMetadataForUnityMatchInProgress("{\"k0\":true,\"k1\":1,\"k2\":2,\"k3\":3,\"k4\":4,"
                + "\"k5\":5,\"k6\":6,\"k7\":7,\"k8\":8,\"k9\":9,\"k10\":10}", true);
        sent = lastMetadata();
        assertEquals(10, sent.size());
        for (Map.Entry<String, String> pair : sent.entrySet()) {
            // For key k7 the number is "7" and the expected value is "7"; k0 expects "true".
            String number = pair.getKey().substring(1);
            assertEquals(number.equals("0") ? "true" : number, pair.getValue());
        }

        // Only a HashMap is taken
        int count = mTracker.getEvents().size();
        // The event count is compared before and after the call: a TreeMap, though it is a Map,
        // adds no event.
        TreeMap<String, String> sorted = new TreeMap<>();
        sorted.put("key", "value");
        Lanravo.addMetadataForMatchInProgress(sorted, true);
        assertEquals(count, mTracker.getEvents().size());
    }
}
