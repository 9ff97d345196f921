/*
 * Gives per-key mutual exclusion that a thread can re-enter. Each new acquirer installs its own
 * already-held semaphore for the key and then waits on whichever semaphore it displaced, so
 * waiters form a chain in arrival order. A thread-local map counts nested acquires so that only
 * the last matching release frees the key, and a release from a thread that holds no entry does
 * nothing.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

public class KeyedSemaphoreLock<K> {

    private final ConcurrentMap<K, Semaphore> semaphores = new ConcurrentHashMap<>();

    private final ThreadLocal<Map<K, LockEntry>> heldLocks = new ThreadLocal<Map<K, LockEntry>>() {
        @Override
        protected Map<K, LockEntry> initialValue() {
            return createMap();
        }

        protected Map<K, LockEntry> createMap() {
            return new HashMap<>();
        }
    };

    public void acquire(K key) {
        if (key == null) {
            return;
        }
        LockEntry entry = SafeCollections.get(heldLocks.get(), key);
        if (entry == null) {

            Semaphore semaphore = new Semaphore(1);
            semaphore.acquireUninterruptibly();
            Semaphore existing = semaphores.put(key, semaphore);

            if (existing != null) {
                // wait until the previous holder of this key releases it
                existing.acquireUninterruptibly();
            }
            SafeCollections.put(heldLocks.get(), key, new LockEntry(semaphore));
        } else {
            // reentrant acquire by the same thread
            ++entry.count;
        }
    }

    public void release(K key) {
        if (key == null) {
            return;
        }
        LockEntry entry = SafeCollections.get(heldLocks.get(), key);
        if (entry != null) {
            if (--entry.count == 0) {
                entry.semaphore.release();
                // Removes the mapping only if it still points at this thread's semaphore, so a
                // waiter that already replaced it keeps its own entry.
                semaphores.remove(key, entry.semaphore);
                heldLocks.get().remove(key);
            }
        }
    }

    /**
     * Locks keys one by one in array order, each possibly blocking; a key repeated in the array
     * only raises its count.
     */
    public void acquire(K[] keys) {
        if (keys == null) {
            return;
        }
        for (K key : keys) {
            acquire(key);
        }
    }

    public void release(K[] keys) {
        if (keys == null) {
            return;
        }
        for (K key : keys) {
            release(key);
        }
    }

    private static class LockEntry {
        private final Semaphore semaphore;
        /**
         * Nesting depth for the owning thread, starting at 1 and freeing the key when it falls
         * back to 0.
         */
        private int count;

        private LockEntry(Semaphore semaphore) {
            this.semaphore = semaphore;
            this.count = 1;
        }
    }
}
