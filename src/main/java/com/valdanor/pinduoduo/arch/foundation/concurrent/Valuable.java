package com.valdanor.pinduoduo.arch.foundation.concurrent;

import com.valdanor.pinduoduo.arch.foundation.function.EFunction;
import com.valdanor.pinduoduo.arch.foundation.internal.ValuableSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * A value computed asynchronously. Stages built with map / onErrorResume run on the scheduler of
 * the stage before them unless another one is given; get() blocks until the value is there.
 */
public abstract class Valuable<T> {

    protected Valuable() {
    }

    /**
     * Runs the callable on the io scheduler.
     */
    public static <T> Valuable<T> call(Callable<T> callable) {
        return call(callable, Schedulers.io());
    }

    public static <T> Valuable<T> call(Callable<T> callable, Scheduler scheduler) {
        return new ValuableSupport.BaseValuable<>(callable, scheduler, null);
    }

    public <R> Valuable<R> map(EFunction<? super T, ? extends R> mapFunction) {
        return map(mapFunction, Schedulers.upStream());
    }

    public <R> Valuable<R> map(EFunction<? super T, ? extends R> mapFunction, Scheduler scheduler) {
        return new ValuableSupport.MappedValuable<>(this, mapFunction, scheduler);
    }

    public Valuable<T> onErrorResume(EFunction<? super Exception, ? extends T> resumeFunction) {
        return new ValuableSupport.ErrorResumeValuable<>(this, resumeFunction, Schedulers.upStream());
    }

    public Valuable<T> onErrorReturn(final T value) {
        return onErrorResume(error -> value);
    }

    /**
     * A stage that keeps the result and cannot be canceled.
     */
    public Valuable<T> forever() {
        return new ValuableSupport.ForeverValuable<>(this);
    }

    public abstract T get() throws ValuableException;

    public abstract void cancel();

    public abstract Scheduler scheduler();

    public interface Scheduler {
        void schedule(Runnable command);

        Executor executor();

        default void execute(Runnable command) {
            schedule(command);
        }
    }

    public static class ValuableException extends RuntimeException {
        public ValuableException(String message) {
            super(message);
        }

        public ValuableException(Throwable cause) {
            super(cause);
        }
    }
}
