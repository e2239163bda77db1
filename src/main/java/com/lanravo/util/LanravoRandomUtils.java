package com.lanravo.util;

import com.lanravo.model.Match;

/**
 * Holds the random generator of one match. The generator is seeded from the match, so both players
 * of a match draw the same numbers. Asking again for the same match (by id) returns the same
 * generator, so seeding at join time and drawing later in the game continue one sequence; another
 * match gets a freshly seeded generator.
 */
public class LanravoRandomUtils {

    private static final String TAG = "LanravoRandomUtils";

    private static LanravoRandomUtils sInstance;

    private final String mMatchId;
    private final LanravoRandom mRandom;

    private LanravoRandomUtils(Match match) {
        mMatchId = match == null ? null : match.getId();
        mRandom = createRandom(match);
    }

    /**
     * Returns the generator holder for the match, seeding a new generator when the match differs
     * from the one seeded last. Without a match the generator is seeded from the clock and is not
     * kept.
     */
    public static synchronized LanravoRandomUtils getInstance(Match match) {
        if (match == null) {
            ContraUtils.log(TAG, "w", "getInstance: no match, the random generator is not seeded from a match");
            return new LanravoRandomUtils(null);
        }
        if (sInstance == null || sInstance.mMatchId == null || !sInstance.mMatchId.equals(match.getId())) {
            sInstance = new LanravoRandomUtils(match);
        }
        return sInstance;
    }

    public LanravoRandom getRandom() {
        return mRandom;
    }

    private static LanravoRandom createRandom(Match match) {
        if (match == null) {
            return new LanravoRandom(System.nanoTime());
        }
        int[] seeds = match.getRandomNumberSeeds();
        if (match.isStrategyMersenne()) {
            if (seeds != null && seeds.length > 0) {
                ContraUtils.log(TAG, "d", String.format("Seeding Mersenne Twister for match %s with %d seeds", match.getId(), seeds.length));
                return new LanravoRandom(seeds);
            }
            ContraUtils.log(TAG, "d", String.format("Seeding Mersenne Twister for match %s with seed %d", match.getId(), match.getRandomNumberSeed()));
            return new LanravoRandom(new int[]{(int) match.getRandomNumberSeed()});
        }
        ContraUtils.log(TAG, "d", String.format("Seeding random for match %s with seed %d", match.getId(), match.getRandomNumberSeed()));
        return new LanravoRandom(match.getRandomNumberSeed());
    }
}
