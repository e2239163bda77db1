/*
 * Checks that Lanravo.getRandom() yields the same five ints for every player of a match and
 * different ones for different seeds. The helpers build minimal match maps (an id, the PENDING
 * category, an optional strategy and one player) with either a Mersenne seed array or a single
 * seed. draw turns a map into a Match, resets the statics, makes it the current match and takes
 * five nextInt values. A second test round-trips the Match through a Parcel to show that the copy
 * draws the same numbers and keeps record_replay.
 */
package com.lanravo.util;

import android.os.Parcel;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game draws its match's numbers through Lanravo.getRandom(); every player of a match must get
 * the same ones.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoRandomTest {

    @Test
    public void playersOfOneMatchDrawTheSameNumbers() throws Exception {
        // MT19937's reference output for init_by_array({0x123, 0x234, 0x345, 0x456}), as players
        // on other devices draw it
        int[] reference = {1067595299, 955945823, 477289528, (int) 4107218783L, (int) 4228976476L};
        // The same match id and seeds with a different player id give the same output, so the
        // player id does not change the draw.
        assertArrayEquals(reference, draw(mersenneMatch("m1", "p1", 0x123, 0x234, 0x345, 0x456)));
        assertArrayEquals(reference, draw(mersenneMatch("m1", "p2", 0x123, 0x234, 0x345, 0x456)));
        // Another match with other seeds only has to differ from the reference.
        assertFalse(java.util.Arrays.equals(reference, draw(mersenneMatch("m2", "p1", 7, 8))));

        // With the DEFAULT strategy and seed 42 there are no reference values. The test only
        // checks that two players agree and that seed 43 gives different numbers.
        int[] single = draw(seededMatch("m3", "p1", 42));
        assertArrayEquals(single, draw(seededMatch("m3", "p2", 42)));
        assertFalse(java.util.Arrays.equals(single, draw(seededMatch("m4", "p1", 43))));

        // A match without a strategy draws from its seed
        WritableMap noStrategy = match("m3", "p3", null);
        // Same id m3 and seed 42 but no random_number_strategy key. Matching single shows that a
        // missing strategy draws like DEFAULT.
        noStrategy.putDouble("random_number_seed", 42);
        assertArrayEquals(single, draw(noStrategy));
        // Seeds beyond int range stay apart
        assertFalse(java.util.Arrays.equals(draw(seededMatch("m5", "p1", 3000000000L)), draw(seededMatch("m6", "p1", 3000000001L))));
    }

    @Test
    public void aMatchHandedToAnotherScreenDrawsTheSameNumbers() throws Exception {
        WritableMap map = mersenneMatch("m7", "p1", 0x123, 0x234, 0x345, 0x456);
        map.putBoolean("record_replay", true);
        // The copy is made before either draw, and each draw starts from reset statics, so only
        // what the Parcel carried decides the copy's numbers.
        Match copy = parcelled(Match.createFromReadableMap(map));
        assertArrayEquals(draw(map), draw(copy));
        assertTrue(copy.getRecordReplay());
    }

    /** The numbers one player's game draws, on a device of its own, after joining the match. */
    private static int[] draw(WritableMap matchMap) throws Exception {
        // Builds a fresh Match from the map on every call, so one map can be drawn from more than
        // once.
        return draw(Match.createFromReadableMap(matchMap));
    }

    private static int[] draw(Match match) throws Exception {
        // Resetting first makes each draw start as on a new device, with no generator left over
        // from an earlier draw.
        Host.resetStatics();
        // The generator is set up for the match before the match is made current; getRandom below
        // then draws from it.
        LanravoRandomUtils.getInstance(match);
        LanravoContext.setCurrentMatch(null, match);
        // Checks that setCurrentMatch put a match in progress before any number is drawn.
        assertTrue(Lanravo.isMatchInProgress());
        int[] numbers = new int[5];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Lanravo.getRandom().nextInt();
        }
        return numbers;
    }

    /**
     * Seeds are pushed as doubles, the bridge's number type; for example, 0x123 becomes 291.0.
     */
    private static WritableMap mersenneMatch(String id, String playerId, int... seeds) {
        WritableMap match = match(id, playerId, "MERSENNE");
        WritableArray seedArray = Arguments.createArray();
        for (int seed : seeds) {
            seedArray.pushDouble(seed);
        }
        match.putArray("random_number_seeds", seedArray);
        return match;
    }

    /** The match as a screen it is handed to reads it back from its Parcel. */
    private static Match parcelled(Match match) {
        // The Parcel is written, rewound to position 0 so the read starts at the first field, read
        // back through CREATOR, and then recycled. Without the rewind, the read would start past
        // the written data.
        Parcel parcel = Parcel.obtain();
        match.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Match copy = Match.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Taking a long lets seeds beyond int range be written; a double holds 3000000001 exactly.
     */
    private static WritableMap seededMatch(String id, String playerId, long seed) {
        WritableMap match = match(id, playerId, "DEFAULT");
        match.putDouble("random_number_seed", seed);
        return match;
    }

    /**
     * Only the strategy key is optional and is left out when strategy is null. The single player's
     * id is put as a string.
     */
    private static WritableMap match(String id, String playerId, String strategy) {
        WritableMap match = Arguments.createMap();
        match.putString("id", id);
        match.putString("category", "PENDING");
        if (strategy != null) {
            match.putString("random_number_strategy", strategy);
        }
        WritableMap player = Arguments.createMap();
        player.putString("id", playerId);
        WritableArray players = Arguments.createArray();
        players.pushMap(player);
        match.putArray("players", players);
        return match;
    }
}
