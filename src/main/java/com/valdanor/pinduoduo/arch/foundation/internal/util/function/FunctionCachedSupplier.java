/*
 * Supplies a value that arrives later through complete(), after passing it through a chain of two
 * functions. create() blocks on a one-shot latch until complete() has stored the transformed
 * value. chain() adds a transform in one of two ways: if a value is already present it applies the
 * function to it directly, and otherwise it replaces the pending chain's second stage. In both
 * cases it then clears the superclass's ref.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util.function;

import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class FunctionCachedSupplier<T> extends CachedSupplier<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private T value;
    private ChainedFunction<T> chain;

    public FunctionCachedSupplier(Function<T,T> f1, Function<T,T> f2) {
        chain = new ChainedFunction<>(f1, f2);
    }

    @Override
    public T create() {
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException ignore) {

            }
        }

        return value;
    }

    public void complete(T value) {
        Objects.requireNonNull(value);

        // Both stages run on the completing thread: f1 first, then f2 or whatever chain() last set
        // as the second stage.
        this.value = chain.apply(value);
        chain = null;
        latch.countDown();
    }

    public void chain(Function<T,T> after) {
        T value = this.value;
        if (value != null) {
            this.value = after.apply(value);
        } else {
            // Before completion the new function replaces the second stage rather than being
            // appended to it: with f1, f2 and then chain(g), complete(x) stores g(f1(x)).
            chain.setSecond(after);
        }
        // reset the cached value
        ref.set(null);
    }

    /**
     * Composes two functions as second(first(x)); the one-argument constructor uses identity as
     * the second stage, so first's result passes through unchanged.
     */
    public static class ChainedFunction<T> implements Function<T,T> {
        private final Function<T,T> first;
        private Function<T,T> second;

        public ChainedFunction(Function<T,T> first) {
            this(first, Functions.identity());
        }

        /*package*/ ChainedFunction(Function<T, T> first, Function<T, T> second) {
            this.first = first;
            this.second = second;
        }

        /*package*/ void setSecond(Function<T, T> second) {
            this.second = second;
        }

        @Override
        public T apply(T value) {
            return second.apply(first.apply(value));
        }
    }
}
