/*
 * Gives best-effort exclusion per key. The first lock call for a key stores a monitor and returns
 * at once, and unlock removes it and wakes any waiters. A later lock call on a held key waits on
 * that monitor until it is notified or 500 ms pass, then returns without taking the key.
 */
package com.valdanor.pinduoduo.so_loader;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.concurrent.ConcurrentHashMap;

public class OperatorLock {

    public static int OP_LOCK = 1;
    public static int OP_UNLOCK = 2;

    private static final ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<>();

    public static void lock(String key, int operator) {
        Logger2.i("Pdd.PddSoOperatorLock", "operator lib:%s, op:%s", key, operator);
        Object monitorObj;
        // Checking and inserting under lockMap stops two first callers from both seeing the key as
        // absent.
        synchronized (lockMap) {
            if (!lockMap.containsKey(key)) {
                SafeCollections.put(lockMap, key, new Object());
                return;
            }
            monitorObj = SafeCollections.get(lockMap, key);
            if (monitorObj == null) {
                return;
            }
        }
        Logger2.i("Pdd.PddSoOperatorLock", "operator has been locked :%s, now waiting...", key);
        synchronized (monitorObj) {
            try {
                // Waits at most 100 * 5 = 500 ms; an interrupt also ends the wait.
                monitorObj.wait(100 * 5);
            } catch (InterruptedException ignore) {
            }
        }
        Logger2.i("Pdd.PddSoOperatorLock", "operator wait end :%s", key);
    }

    public static void unlock(String key) {
        Logger2.i("Pdd.PddSoOperatorLock", "unOperator now unLocked :%s", key);
        Object lockObj;
        synchronized (lockMap) {
            // Removal happens under the same lock as lock(), so a later caller finds the key free
            // and takes it.
            lockObj = lockMap.remove(key);
            if (lockObj == null) {
                return;
            }
        }
        synchronized (lockObj) {
            lockObj.notifyAll();
        }
    }

}
