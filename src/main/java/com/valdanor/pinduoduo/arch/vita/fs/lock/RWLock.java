package com.valdanor.pinduoduo.arch.vita.fs.lock;

/**
 * A read/write lock: many readers or one writer. The try forms answer whether the lock was taken.
 */
public interface RWLock {
    void lockRead();

    boolean tryLockRead();

    boolean tryLockReadTimeout(long timeoutMilliseconds);

    void unlockRead();

    void lockWrite();

    boolean tryLockWrite();

    boolean tryLockWriteTimeout(long timeoutMilliseconds);

    void unlockWrite();
}
