package com.valdanor.foundation.basekit.functional.optional;

/**
 * Optional under the name the web screen uses.
 */
public class SafeOptional<T> extends Optional<T> {

    protected SafeOptional(T value) {
        super(value);
    }
}
