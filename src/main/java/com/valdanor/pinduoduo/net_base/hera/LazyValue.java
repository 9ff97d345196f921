/*
 * Computes a value through create on the first get and caches it, with double-checked locking so
 * concurrent first calls run create once. A null result is not cached.
 */
package com.valdanor.pinduoduo.net_base.hera;

public abstract class LazyValue<T> {

     public volatile T value;

    /**
     * 双重检查锁定
     */
    private final Object lock = new Object();

    public final  T get() {
        if (value == null) {
            synchronized (lock) {
                if (value == null) {
                    value = create();
                }
            }
        }
        return value;
    }

    protected abstract T create();
}
