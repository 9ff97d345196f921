/*
 * Wraps a Callable as a Supplier whose get() blocks until run() has executed the callable once, on
 * whatever thread calls run(). run() stores either the result or the thrown exception, wrapped as
 * a RuntimeException if needed, then opens a one-shot latch. get() waits on that latch and then
 * returns the value or rethrows the stored error. Subclasses can override onValue, which is called
 * after waiters have been released.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util.function;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * @description simple Callable to Supplier wrapper
 */
public class CallableSupplier<T> implements Supplier<T>, Runnable {

    private final CountDownLatch latch = new CountDownLatch(1);
    private T value;
    private RuntimeException error;
    private Callable<T> callable;

    public CallableSupplier(Callable<T> callable) {
        this.callable = callable;
    }

    @Override
    public T get() {
        // Interrupts are swallowed and the wait is restarted, so get() returns only after run()
        // has opened the latch.
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException ignore) {
            }
        }

        if (error != null) {
            throw error;
        }
        return value;
    }

    @Override
    public void run() {

        try {
            value = callable.call();
            // A null result is not accepted: it is reported to get() as a failure.
            if (value == null) {
                throw new NullPointerException("callable return's null: " + callable.toString());
            }
            // The callable is dropped only after a non-null result, so it is no longer referenced
            // once the value is published.
            callable = null;
            latch.countDown();
            onValue(value);
        } catch (Exception e) {
            // Once the latch is open, an exception thrown by onValue is swallowed and cannot
            // overwrite the value that waiters already received.
            if (latch.getCount() > 0) {
                error = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                latch.countDown();
            }
        }

    }

    protected void onValue(T value) {

    }
}
