package com.valdanor.basiccomponent.cdn.util;

import java.util.List;
import java.util.Random;

/**
 * Uniform and weighted random picks of a list index.
 */
public class RandomSelector {
    private static final RandomSelector INSTANCE = new RandomSelector();

    private final Random random = new Random();

    public static RandomSelector getInstance() {
        return INSTANCE;
    }

    /**
     * An index in [0, count), 0 when count is not positive.
     */
    public int nextIndex(int count) {
        if (count <= 0) {
            return 0;
        }
        return random.nextInt(count);
    }

    /**
     * Picks an index with probability proportional to its weight. Negative and null weights count
     * as 0. When all weights are 0, every index is equally likely if allowZero, else -1 is
     * returned.
     */
    public int selectByWeight(List<Integer> weights, boolean allowZero) {
        if (weights == null || weights.isEmpty()) {
            return -1;
        }
        long total = 0;
        for (Integer weight : weights) {
            if (weight != null && weight > 0) {
                total += weight;
            }
        }
        if (total <= 0) {
            return allowZero ? nextIndex(weights.size()) : -1;
        }
        long point = (long) (random.nextDouble() * total);
        for (int i = 0; i < weights.size(); i++) {
            Integer weight = weights.get(i);
            if (weight == null || weight <= 0) {
                continue;
            }
            if (point < weight) {
                return i;
            }
            point -= weight;
        }
        return weights.size() - 1;
    }
}
