package com.lanravo.util;

import java.util.Random;

/**
 * A deterministic random number generator seeded from a match, so every player of one match draws
 * the same sequence. A match with the "MERSENNE" strategy is drawn from an MT19937 Mersenne Twister
 * seeded with the match's seed array; any other match uses java.util.Random's specified generator
 * seeded with the match's single seed. Both are fully defined by their seed, so every device gives
 * the same numbers for the same calls in the same order.
 *
 * All the usual draws of java.util.Random (nextInt(bound), nextFloat, nextDouble, nextBoolean,
 * nextLong, nextBytes) are built on next(bits) and therefore follow the chosen generator.
 */
public class LanravoRandom extends Random {

    private static final int N = 624;
    private static final int M = 397;
    private static final int MATRIX_A = 0x9908b0df;
    private static final int UPPER_MASK = 0x80000000;
    private static final int LOWER_MASK = 0x7fffffff;

    // Mersenne Twister state; null when the java.util.Random generator is used.
    private int[] mState;
    private int mIndex;

    /**
     * java.util.Random's generator seeded with the given seed.
     */
    public LanravoRandom(long seed) {
        super(seed);
    }

    /**
     * A Mersenne Twister seeded with the given key, as MT19937's init_by_array does.
     */
    public LanravoRandom(int[] seeds) {
        super(0L);
        mState = new int[N];
        initByArray(seeds);
    }

    /**
     * Draws the next bits from the Mersenne Twister, or from java.util.Random when no Mersenne
     * state was seeded.
     */
    @Override
    protected synchronized int next(int bits) {
        if (mState == null) {
            return super.next(bits);
        }
        return nextMersenne() >>> (32 - bits);
    }

    private void initGenrand(int seed) {
        mState[0] = seed;
        for (int i = 1; i < N; i++) {
            mState[i] = 1812433253 * (mState[i - 1] ^ (mState[i - 1] >>> 30)) + i;
        }
        mIndex = N;
    }

    private void initByArray(int[] key) {
        initGenrand(19650218);
        int i = 1;
        int j = 0;
        int length = key.length;
        for (int k = Math.max(N, length); k > 0; k--) {
            mState[i] = (mState[i] ^ ((mState[i - 1] ^ (mState[i - 1] >>> 30)) * 1664525)) + key[j] + j;
            i++;
            j++;
            if (i >= N) {
                mState[0] = mState[N - 1];
                i = 1;
            }
            if (j >= length) {
                j = 0;
            }
        }
        for (int k = N - 1; k > 0; k--) {
            mState[i] = (mState[i] ^ ((mState[i - 1] ^ (mState[i - 1] >>> 30)) * 1566083941)) - i;
            i++;
            if (i >= N) {
                mState[0] = mState[N - 1];
                i = 1;
            }
        }
        // The most significant bit is 1, so the initial state is never all zero.
        mState[0] = UPPER_MASK;
    }

    private int nextMersenne() {
        if (mIndex >= N) {
            int kk;
            int y;
            for (kk = 0; kk < N - M; kk++) {
                y = (mState[kk] & UPPER_MASK) | (mState[kk + 1] & LOWER_MASK);
                mState[kk] = mState[kk + M] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
            }
            for (; kk < N - 1; kk++) {
                y = (mState[kk] & UPPER_MASK) | (mState[kk + 1] & LOWER_MASK);
                mState[kk] = mState[kk + (M - N)] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
            }
            y = (mState[N - 1] & UPPER_MASK) | (mState[0] & LOWER_MASK);
            mState[N - 1] = mState[M - 1] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
            mIndex = 0;
        }

        int y = mState[mIndex++];
        y ^= (y >>> 11);
        y ^= (y << 7) & 0x9d2c5680;
        y ^= (y << 15) & 0xefc60000;
        y ^= (y >>> 18);
        return y;
    }
}
