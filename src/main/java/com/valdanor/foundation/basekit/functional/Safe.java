/*
 * Null-guarded helpers: ifPresent and ifPresentOnUi run a Consumer2 only for non-null data, the
 * latter on the main thread. Optional2 wraps a possibly absent value, treating null and empty
 * strings as absent, and map chains a step that is skipped when absent. CollectionOptional extends
 * it to hold either a collection or a single value.
 */
package com.valdanor.foundation.basekit.functional;

import android.arch.core.util.Function;
import android.os.Looper;
import android.text.TextUtils;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Safe {

    /**
     * 当且仅当 data 不为空的时候，执行 consumer
     *
     * @param data the data
     * @param consumer the consumer
     * @param <T> the data type
     */
    public static <T> void ifPresent(T data, Consumer2<T> consumer) {
        if (data != null) {
            consumer.accept(data);
        }
    }

    /**
     * 手动实现 Optional
     */
    public static class Optional2<T> {

        private T value;

        public Optional2(T value) {
            this.value = value;
        }

        public static <T> Optional2<T> of(T value) {
            return new Optional2<>(value);
        }

        public T getValue() {
            return value;
        }

        /**
         * Returns the wrapped value only when isPresent holds, so Optional2.of("").orElse("x")
         * gives "x" even though the value is not null.
         */
        public T orElse(T defaultValue) {
            if (isPresent()) {
                return value;
            }
            return defaultValue;
        }

        public boolean isPresent() {
            // Absent means null, or a String that TextUtils.isEmpty reports as empty; any other
            // non-null object, including an empty collection, counts as present.
            return !isNull() && (!(value instanceof String) || !TextUtils.isEmpty((String) value));
        }

        public boolean isNull() {
            return value == null;
        }

        public void ifPresent(Consumer2<T> consumer) {
            if (isPresent()) {
                consumer.accept(value);
            }
        }

        /**
         * Never returns null: an absent value, or a mapper that returns null, yields an Optional2
         * holding null.
         */
        public <R> Optional2<R> map(Function<T, ? extends R> mapper) {
            R newValue = null;
            if (isPresent()) {
                newValue = mapper.apply(value);
            }
            return new Optional2<>(newValue);
        }
    }

    /**
     * Built over a collection, mapEach maps each element and an empty collection still counts as
     * present; only a null collection is absent. Built over a single value, it is an Optional2 and
     * mapEach maps that value.
     */
    public static class CollectionOptional<T> extends Optional2<T> {

        /**
         * True when built from a collection; decides whether getCollection, toList and mapEach
         * treat the value as a collection or as one element.
         */
        private final boolean overCollection;

        private CollectionOptional(Object value, boolean overCollection) {
            super((T) value);
            this.overCollection = overCollection;
        }

        public CollectionOptional(Collection<T> value) {
            this(value, true);
        }

        public static <T> CollectionOptional<T> of(Collection<T> collection) {
            return new CollectionOptional<>(collection);
        }

        public static <T> CollectionOptional<T> of(T value) {
            return new CollectionOptional<>(value, false);
        }

        public Collection<T> getCollection() {
            return overCollection ? (Collection<T>) super.getValue() : null;
        }

        /**
         * Returns a new list: the collection's elements (empty when the collection is null), or
         * the single value when present, else nothing.
         */
        public List<T> toList() {
            List<T> list = new ArrayList<>();
            if (overCollection) {
                if (!isNull()) {
                    list.addAll(getCollection());
                }
            } else if (isPresent()) {
                list.add(getValue());
            }
            return list;
        }

        public <R> CollectionOptional<R> mapEach(
                Function<T, ? extends R> mapper) {
            if (!overCollection) {
                return new CollectionOptional<>(isPresent() ? mapper.apply(getValue()) : null, false);
            }
            // Over a collection, null mapper results are dropped, so mapping [a, b, c] with a
            // mapper returning null for b gives two elements; a null source gives an empty but
            // present result.
            List<R> res = new ArrayList<>();
            if (!isNull()) {
                for (T t : getCollection()) {
                    R r = mapper.apply(t);
                    if (r != null) {
                        res.add(r);
                    }
                }
            }
            return new CollectionOptional<>(res);
        }
    }


    /**
     * 保证方法在UI线程执行
     */
    public static <T> void ifPresentOnUi(T data, Consumer2<T> cc) {
        if (data == null) {
            return;
        }
        // On the main thread the consumer runs synchronously before returning; otherwise it is
        // handed to ThreadPool as a UI task and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            cc.accept(data);
        } else {
            ThreadPool.getInstance().uiTask(ThreadBiz.Chat, "Safe#invokeUI", () -> invokeConsumer(cc, data));
        }
    }

    private static void invokeConsumer(Consumer2 cc, Object data) {
        cc.accept(data);
    }
}
