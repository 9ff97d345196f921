package com.melvetor.android.common.util;

import java.security.SecureRandom;

public class RandomUtils {

    public static final RandomUtils getInstance() {
        // The holder class creates the single instance on the first getInstance call.
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final RandomUtils instance = new RandomUtils();
    }

    private RandomUtils() {
    }

    private SecureRandom random = new SecureRandom();

    /**
     * generate random int
     * @return any int value
     */
    public int nextInt() {
        return random.nextInt();
    }

    /**
     * generate random int
     * @param bound The argument for generating random int
     * @return int >= 0 && < bound
     */
    public int nextInt(int bound) {
        // bound must be positive or SecureRandom throws IllegalArgumentException.
        return random.nextInt(bound);
    }

    /**
     * 高效随机抽样
     * @param sampleRate
     * @return
     */
    public boolean inSample(float sampleRate) {
        // Gives 0.00 to 0.99 in 0.01 steps; e.g. sampleRate 0.3 passes 30 of 100 values, 0 or less
        // never passes, and above 0.99 always passes.
        int randomInt = nextInt(100);
        return randomInt / 100f < sampleRate;
    }
}
