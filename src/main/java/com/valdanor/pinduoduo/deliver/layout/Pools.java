/*
 * Object pools that lend out instances and take them back, last in, first out. ArrayPool keeps a
 * fixed maximum number of instances in an array, and ListPool keeps them in an ArrayList with no
 * upper limit. SynchronizedPool runs ArrayPool's acquire and release under one lock. Both release
 * methods scan the pooled instances by reference and throw if the instance is already there.
 */
package com.valdanor.pinduoduo.deliver.layout;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;

public final class Pools {

    public interface Pool<T> {

        /**
         * 从Pool中获取实体
         *
         * @return 从Pool中获取的实体，若为空则返回Null
         */
        T acquire();

        /**
         * 实体放回Pool。注意不要将重复的实体添加进去
         *
         * @param instance 需要放回Pool的实体
         * @return true：成功放回Pool  false：失败
         */
        boolean release(T instance);

        void clear();
    }

    /**
     * 简单实现，没有同步操作，基于数组
     */
    public static class ArrayPool<T> implements Pool<T> {

        /**
         * Slots 0 to size-1 hold pooled instances, and every slot from size upward is null.
         */
        private final Object[] pool;

        private int size;

        /**
         *
         * @param maxSize 数组大小，必须 > 0
         */
        public ArrayPool(int maxSize){
            if (maxSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }

            pool = new Object[maxSize];
        }

        @SuppressWarnings("unchecked")
        @Override
        public T acquire() {
            if (size > 0) {
                final int lastIndex = size - 1;
                final Object instance = pool[lastIndex];
                // The slot is cleared so the pool stops holding a reference to the instance it
                // lends out.
                pool[lastIndex] = null;
                size--;
                return (T) instance;
            }

            return null;
        }

        @Override
        public boolean release(T instance) {
            // The check compares references with ==, not equals(), so two equal but distinct
            // objects can both be pooled. A null can be released once; releasing null again
            // throws, because the stored null then matches.
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            }
            // When the pool is full, release returns false and the pool does not keep the
            // instance. For example, with maxSize 2 and two instances pooled, a third release
            // returns false.
            if (size < pool.length) {
                pool[size] = instance;
                size++;
                return true;
            }
            return false;
        }

        private boolean isInPool(T instance) {
            for (int i = 0; i < size; i++) {
                if (pool[i] == instance) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void clear() {

        }
    }

    /**
     * Simple (non-synchronized) pool of elements.
     */
    public static class ListPool<T> implements Pool<T> {

        private final ArrayList<T> items;

        /**
         * @param initSize The init size of the pool
         */
        public ListPool(int initSize) {
            // initSize only sets the ArrayList's starting capacity; the pool grows past it as
            // instances are released.
            if (initSize <= 0) {
                throw new IllegalArgumentException("The init pool size must be > 0");
            }

            items = new ArrayList<>(initSize);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T acquire() {
            final int size = SafeCollections.size(items);
            if (size > 0) {
                final int lastIndex = size - 1;
                final T instance = SafeCollections.get(items, lastIndex);
                // Removing from the end of the list means no other elements have to shift.
                items.remove(lastIndex);
                return instance;
            }

            return null;
        }

        @Override
        public boolean release(T instance) {
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            }

            // Always succeeds, because the list has no upper bound.
            items.add(instance);
            return true;
        }

        private boolean isInPool(T instance) {
            final int size = SafeCollections.size(items);
            for (int i = 0; i < size; i++) {
                if (SafeCollections.get(items, i) == instance) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void clear() {
            items.clear();
        }
    }

    /**
     * Synchronized pool of elements.
     */
    public static class SynchronizedPool<T> extends ArrayPool<T> {
        /**
         * The lock is a private object, so code that synchronizes on the pool itself does not
         * contend with acquire and release.
         */
        private final Object lock = new Object();

        /**
         * Creates a new instance.
         *
         * @param maxPoolSize The max pool size.
         */
        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        @Override
        public T acquire() {
            synchronized (lock) {
                return super.acquire();
            }
        }

        @Override
        public boolean release(T element) {
            synchronized (lock) {
                // Holding the lock covers both the duplicate scan and the store in
                // ArrayPool.release, so two threads cannot both pass the check with the same
                // instance.
                return super.release(element);
            }
        }
    }
}
