/*
 * Exposes fixed scheduler singletons for Valuable, each reaching its executor through
 * Functions.cache on first use. direct runs work inline and io forwards to the thread pool.
 * upStream throws UnsupportedOperationException whenever anything executes on it. main returns a
 * handler bound to the main looper.
 */
package com.valdanor.pinduoduo.arch.foundation.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.concurrent.Executor;

public class Schedulers {

    /**
     * Any schedule call here throws, so this scheduler can be handed around but never run on.
     */
    private static final Valuable.Scheduler upStreamScheduler = new ExecutorScheduler(() -> upStreamExecutor());
    private static final Valuable.Scheduler directScheduler = new ExecutorScheduler(DefaultExecutors::directExecutor);
    private static final Valuable.Scheduler ioScheduler = new ExecutorScheduler(DefaultExecutors::ioExecutor);


    private static Executor upStreamExecutor() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                rejectDirectUse(command);
            }
        };
    }

    private static void rejectDirectUse(Runnable command) {
        throw new UnsupportedOperationException("Can't use Schedulers.upStream() directly.");
    }

    private Schedulers() { }

    public static Valuable.Scheduler upStream() {
        return upStreamScheduler;
    }


    public static Valuable.Scheduler direct() {
        return directScheduler;
    }


    public static Valuable.Scheduler io() {
        return ioScheduler;
    }

    public static Handler main() { return MainLooperHolder.handler; }

    /**
     * The holder class delays creating the main-thread Handler until main() is first called,
     * instead of when Schedulers loads.
     */
    static class MainLooperHolder {
        static final Handler handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Adapts a supplier of Executor to Valuable.Scheduler; schedule and executor both read the
     * executor through the same cached supplier.
     */
    static class ExecutorScheduler implements Valuable.Scheduler {

        Supplier<Executor> executorSupplier;

        public ExecutorScheduler(Supplier<Executor> executor) {
            this.executorSupplier = Functions.cache(executor);
        }

        @Override
        public void schedule(Runnable command) {
            executorSupplier.get().execute(command);
        }

        @Override
        public Executor executor() {
            return executorSupplier.get();
        }
    }
}
