/*
 * Chains String-to-T functions. apply returns the first non-null result from me and then from each
 * next in turn. If every link returns null, the result is null.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.arch.foundation.function.Function;

public class DelegateFunction<T> implements Function<String, T> {
    private final  DelegateFunction<T> next;
    private final Function<String, T> me;

    public DelegateFunction(Function<String, T> me, DelegateFunction<T> next) {
        this.me = me;
        this.next = next;
    }

    @Override
    public T apply(String s) {
        T ret = me.apply(s);
        // Null means "not handled", so a function that can return null as a real value cannot stop
        // the chain.
        if (ret != null) {
            return ret;
        }
        if (next != null) {
            return next.apply(s);
        } else {
            return null;
        }
    }
}
