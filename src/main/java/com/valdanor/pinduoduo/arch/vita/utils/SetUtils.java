/*
 * Removes each non-null element of one set from another, in place, and does nothing when either
 * set is null.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import java.util.Set;

public class SetUtils {

    public static <T> void removeAll(Set<T> targetSet, Set<T> removedSet) {
        if (targetSet == null || removedSet == null) {
            return;
        }

        for (T t : removedSet) {
            // Null members are skipped, so a null already in targetSet stays there.
            if (t == null) {
                continue;
            }
            targetSet.remove(t);
        }
    }
}
