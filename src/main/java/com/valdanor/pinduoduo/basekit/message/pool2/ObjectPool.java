/*
 * Abstract pool that reuses objects. acquire takes the most recently released one, or calls create
 * when the pool is empty. release calls recycle before keeping the object.
 */
package com.valdanor.pinduoduo.basekit.message.pool2;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

/**
 * 对象池
 */
public abstract class ObjectPool<T> {
    private final List<T> pool = new ArrayList<>();

    public T acquire() {
        synchronized (pool) {
            /* ---- 优先从pool中拿 ----*/
            int len = SafeCollections.size(pool);
            if (len > 0) {
                return pool.remove(len - 1);
            }
        }

        /* --- 如果没有就创建新的 ---*/
        return create();
    }

    public void release(T source) {
        recycle(source);
        synchronized (pool) {
            // At most 100 idle objects are kept. Once the pool is full, the recycled object is
            // simply dropped for the garbage collector.
            if (SafeCollections.size(pool) < 100) {
                pool.add(source);
            }
        }
    }

    public abstract T create();

    public abstract void recycle(T source);
}
