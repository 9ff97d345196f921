/*
 * Implements Valuable, a one-shot result that is either a value or an error, with a blocking get,
 * cancellation and listeners run on schedulers. BaseValuable keeps its state in an
 * AtomicReference: the EMPTY sentinel means pending, null means canceled, and anything else is the
 * final result. Whichever of setResult or cancel swaps EMPTY first wins. ListenerDispatcher queues
 * listeners while the result is pending and drains them once it is set, using a counter to decide
 * between queueing and immediate delivery. Mapped, ErrorResume and Forever valuables subscribe to
 * an upstream BaseValuable and complete themselves from its outcome.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import com.valdanor.pinduoduo.arch.foundation.concurrent.Schedulers;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.arch.foundation.function.EFunction;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ValuableSupport {
    static Valuable.Scheduler resolveScheduler(Valuable<?> prev, Valuable.Scheduler currentScheduler) {
        // The upStream scheduler means "use the previous valuable's scheduler", e.g. a mapped
        // stage given upStream over a prev running on io dispatches on io. It needs prev, or it
        // throws AssertionError.
        if (currentScheduler.equals(Schedulers.upStream())) {
            if (prev == null) {
                throw new AssertionError();
            }
            return prev.scheduler();
        }
        return currentScheduler;
    }

    public static class ForeverValuable<T> extends BaseValuable<T> {

        /**
         * Mirrors the upstream value or error and takes the upstream scheduler. The upstream must
         * be a BaseValuable, since it is cast. The listeners use upStream, so the result is
         * applied during upstream's own dispatch.
         */
        public ForeverValuable(Valuable<T> upstream) {
            super(null, upstream.scheduler(), null);
            BaseValuable<T> valuable = (BaseValuable<T>) upstream;
            valuable.subscribe(
                    this::onValue,
                    Schedulers.upStream(),
                    this::onError,
                    Schedulers.upStream()
            );
        }

        private void onValue(Object value) {
            setResult((T) value, null, true);
        }

        private void onError(Exception error) {
            setResult(null, error, true);
        }

        @Override
        public void cancel() {
            // Cancel is rejected outright, so the mirrored result can only end as the upstream's
            // value or error.
            throw new UnsupportedOperationException("Forever valuable doesn't allow cancel.");
        }
    }

    public static class ErrorResumeValuable<T> extends BaseValuable<T> {
        private WeakReference<Valuable<T>> sourceRef;

        /**
         * Values pass through unchanged. An upstream error runs the resume function on the given
         * scheduler, and its return value becomes this stage's value.
         */
        public ErrorResumeValuable(Valuable<T> prev,
                                   EFunction<? super Exception, ? extends T> errorResumeFunction,
                                   Valuable.Scheduler scheduler) {
            super(null, scheduler, prev);
            sourceRef = new WeakReference<>(prev);
            BaseValuable<T> valuable = (BaseValuable<T>) prev;
            valuable.subscribe(
                    this::onValue,
                    Schedulers.upStream(),
                    error -> onErrorResume(errorResumeFunction, error),
                    scheduler);
        }

        private void onValue(Object value) {
            setResult((T) value, null, true);
        }

        private void onErrorResume(EFunction errorResumeFunction, Exception error) {
            // When this stage is canceled before the error arrives, the resume function is
            // skipped.
            if (isCanceled()) {
                return;
            }
            T result;
            try {
                // A null return counts as a failure: requireNonNull throws, and the catch below
                // stores that exception as the new error.
                result = (T) Objects.requireNonNull(errorResumeFunction.apply(error), "onErrorResume returns null");
            } catch (Exception newError) {
                setResult(null, newError, true);
                return;
            }
            setResult(result, null, true);
        }

        @Override
        public void cancel() {
            super.cancel();
            // Cancels upstream only if it is still reachable through the weak reference.
            Valuable<T> source = sourceRef.get();
            if (source != null) {
                source.cancel();
            }
        }
    }

    public static class MappedValuable<T, R> extends BaseValuable<R> {
        private WeakReference<Valuable<T>> sourceRef;

        /**
         * Runs the map function on the given scheduler and passes upstream errors straight
         * through. A null mapped value still counts as success, because success only means there
         * is no error.
         */
        public MappedValuable(Valuable<T> prev, EFunction<? super T, ? extends R> mapFunction, Valuable.Scheduler scheduler) {
            super(null, scheduler, prev);
            sourceRef = new WeakReference<>(prev);
            BaseValuable<T> valuable = (BaseValuable<T>) prev;
            valuable.subscribe(
                    value -> applyAndComplete(mapFunction, value),
                    scheduler,
                    this::onError,
                    Schedulers.upStream()
            );
        }

        private void applyAndComplete(EFunction mapFunction, Object value) {
            // A cancel before the map function runs skips it; the cancel itself already delivered
            // Canceled to the listeners.
            if (isCanceled()) {
                return;
            }
            R result;
            try {
                result = (R) mapFunction.apply(value);
            } catch (Exception error) {
                setResult(null, error, true);
                return;
            }
            setResult(result, null, true);
        }

        private void onError(Exception error) {
            setResult(null, error, true);
        }

        @Override
        public void cancel() {
            super.cancel();
            Valuable<T> source = sourceRef.get();
            if (source != null) {
                source.cancel();
            }
        }
    }

    public static class BaseValuable<T> extends Valuable<T> {
        /**
         * Shared with the dispatcher and its listeners, so direct delivery reads the same final
         * state.
         */
        private final AtomicReference<ValuableResult<T>> state = new AtomicReference<>(ValuableResult.empty());
        /**
         * Released exactly once, by whichever of setResult or cancel wins the state swap.
         */
        private final CountDownLatch doneLatch = new CountDownLatch(1);
        private final ListenerDispatcher dispatcher;

        public BaseValuable(Callable<T> value, Valuable.Scheduler scheduler, Valuable<?> prev) {
            this.dispatcher = new ListenerDispatcher(resolveScheduler(prev, scheduler));

            // With a null callable, the result comes only from setResult calls, as in the
            // subclasses above.
            if (value != null) {
                scheduler.execute(() -> runCallable(value));
            }
        }


        /**
         * An exception from the callable becomes the error, and the result stays null.
         */
        private void runCallable(Callable value) {
            T result = null;
            Exception error = null;
            try {
                result = (T) value.call();
            } catch (Exception e) {
                error = e;
            }
            setResult(result, error, true);
        }

        @Override
        public T get() throws ValuableException {
            // 被中断时继续等待，等待结束后再恢复中断标记
            boolean interrupted = false;
            while (true) {
                try {
                    doneLatch.await();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }

            ValuableResult<T> result = state.get();
            // A null state means canceled.
            if (result == null) {
                throw new ValuableException("Canceled");
            }
            if (result.isSuccess()) {
                return result.value;
            }
            // ValuableException is rethrown as is; any other error is wrapped in one.
            if (result.error instanceof ValuableException) {
                throw ((ValuableException) result.error);
            }
            throw new ValuableException(result.error);
        }

        @Override
        public void cancel() {
            // If pending, this releases waiters and delivers Canceled to queued listeners. If
            // already completed, the result is kept, so later get calls and subscribers still
            // receive it.
            if (state.compareAndSet(ValuableResult.empty(), null)) {
                doneLatch.countDown();
                // A null result makes every queued listener receive a Canceled error.
                dispatcher.drain(null, false);
            }
        }

        public boolean isCanceled() {
            return state.get() == null;
        }

        @Override
        public Valuable.Scheduler scheduler() {
            return dispatcher.scheduler;
        }

        /**
         * Either consumer may be null. Each non-null consumer becomes its own listener, one for
         * success and one for error.
         */
        Valuable<T> subscribe(Consumer<? super T> next,
                              Valuable.Scheduler scheduler,
                              Consumer<? super Exception> error,
                              Valuable.Scheduler errorExecutor) {
            dispatcher.enqueue(next, scheduler, error, errorExecutor, state);
            return this;
        }

        void setResult(T value, Exception error, boolean fromExecutor) {
            ValuableResult<T> result = new ValuableResult<>(value, error);
            // The comparison is by reference, which works because empty() always returns the same
            // EMPTY instance.
            if (state.compareAndSet(ValuableResult.empty(), result)) {
                // 只有第一次设置的结果生效，后续的setResult会被忽略
                doneLatch.countDown();
                dispatcher.drain(result, fromExecutor);
            }
        }

        class ListenerDispatcher {
            /**
             * Starts at 1 to count the EMPTY placeholder, and each queued listener adds one. E.g.
             * two listeners subscribed before the result leave 3 in quotas and [EMPTY, L1, L2] in
             * the queue; drain polls 3, adds -3, and reaches 0. From then on, new listeners see 0
             * and are delivered directly.
             */
            final AtomicInteger quotas = new AtomicInteger(1);
            final ConcurrentLinkedQueue<ConsumerListener> listeners = new ConcurrentLinkedQueue<>();
            final Valuable.Scheduler scheduler;

            ListenerDispatcher(Valuable.Scheduler scheduler) {
                this.scheduler = scheduler;
                listeners.offer(ConsumerListener.EMPTY);
            }

            void drain(ValuableResult<T> result, boolean fromExecutor) {
                int after;
                do {
                    after = 0;
                    while (true) {
                        ConsumerListener listener = listeners.poll();
                        if (listener == null) {
                            break;
                        }
                        // 分发时如果已经被cancel，则按取消结果分发，后面的next不会再被执行
                        if (isCanceled()) {
                            result = null;
                        }
                        listener.deliver(result, scheduler, fromExecutor);
                        after--;
                    }
                    // 计数归零前，期间新入队的Listener会在下一轮被处理
                } while (quotas.addAndGet(after) != 0);
            }

            void enqueue(Consumer<? super T> next,
                         Valuable.Scheduler nextExecutor,
                         Consumer<? super Exception> error,
                         Valuable.Scheduler errorExecutor,
                         AtomicReference<ValuableResult<T>> state) {
                if (next != null) {
                    new ConsumerListener(true, next, nextExecutor).dispatchOrQueue(listeners, quotas, scheduler, state);
                }
                if (error != null) {
                    new ConsumerListener(false, error, errorExecutor).dispatchOrQueue(listeners, quotas, scheduler, state);
                }
            }
        }

        static class ConsumerListener {
            static final ConsumerListener EMPTY = new ConsumerListener(false, null, null);
            private final boolean isSuccess;
            private final Consumer consumer;
            @SuppressWarnings({"rawtypes"})
            private final Valuable.Scheduler executor;

            ConsumerListener(boolean isSuccess, Consumer consumer, @SuppressWarnings({"rawtypes"}) Valuable.Scheduler executor) {
                this.isSuccess = isSuccess;
                this.consumer = consumer;
                this.executor = executor;
            }

            <T> void dispatchOrQueue(ConcurrentLinkedQueue<ConsumerListener> listeners,
                               AtomicInteger quotas,
                               @SuppressWarnings({"rawtypes"}) Valuable.Scheduler defaultExecutor,
                               AtomicReference<ValuableResult<T>> state) {
                // A previous value of 0 means the result has already been drained. The increment
                // is undone, and the listener is delivered here with the current state.
                int after = quotas.getAndIncrement();
                // quotas大于0说明结果尚未分发完，将Listener入队；否则结果已就绪，直接分发
                if (after > 0) {
                    listeners.offer(this);
                } else {
                    quotas.decrementAndGet();
                    deliver(state.get(), defaultExecutor, false);
                }
            }

            void deliver(ValuableResult<?> result,
                         @SuppressWarnings("rawtypes") Valuable.Scheduler defaultExecutor,
                         boolean fromExecutor) {
                // This skips the EMPTY placeholder and listeners without a consumer.
                if (consumer == null || executor == null) {
                    return;
                }
                if (result == null) {
                    result = new ValuableResult<>(null, new ValuableException("Canceled"));
                }
                // Success listeners ignore errors and error listeners ignore values, Canceled
                // included.
                if (result.isSuccess() != isSuccess) {
                    return;
                }

                final ValuableResult<?> valuableResult = result;

                if (fromExecutor) {
                    // 分发流程中：upStream或与默认调度器相同时直接回调，否则切到指定调度器
                    if (executor.equals(Schedulers.upStream()) || executor.equals(defaultExecutor)) {
                        consumer.accept(result.getValueOrError());
                    } else {
                        executor.execute(() -> this.acceptValueFromExecutor(valuableResult));
                    }
                } else if (executor == Schedulers.upStream()) {
                    // 订阅时结果已就绪：upStream交给默认调度器执行
                    defaultExecutor.execute(() -> this.acceptValueOnCaller(valuableResult));
                } else {
                    // A listener added after completion with its own scheduler runs there. One
                    // with upStream is handed to the valuable's default scheduler instead.
                    executor.execute(() -> this.acceptValue(valuableResult));
                }
            }

            private void acceptValueFromExecutor(ValuableResult result) {
                consumer.accept(result.getValueOrError());
            }

            private void acceptValueOnCaller(ValuableResult result) {
                consumer.accept(result.getValueOrError());
            }

            private void acceptValue(ValuableResult result) {
                consumer.accept(result.getValueOrError());
            }
        }

        static class ValuableResult<T> {
            /**
             * Its placeholder error keeps isSuccess false. The state swaps recognize it by
             * reference.
             */
            static final ValuableResult<?> EMPTY = new ValuableResult<>(null, new Exception("Placeholder!"));
            final T value;
            final Exception error;

            static <T> ValuableResult<T> empty() {
                //noinspection unchecked
                return (ValuableResult<T>) EMPTY;
            }

            ValuableResult(T value, Exception error) {
                this.value = value;
                this.error = error;
            }

            boolean isSuccess() {
                return error == null;
            }

            /**
             * Consumers receive a plain Object, either the value or the error, and cast it
             * themselves.
             */
            public Object getValueOrError() {
                if (error != null) {
                    return error;
                }
                return value;
            }
        }
    }
}
