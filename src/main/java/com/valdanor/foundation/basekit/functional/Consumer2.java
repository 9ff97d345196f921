/*
 * Single-argument callback that Safe's helpers invoke with non-null data.
 */
package com.valdanor.foundation.basekit.functional;

@FunctionalInterface
public interface Consumer2<T> {
    void accept(T data);
}
