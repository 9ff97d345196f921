/*
 * Combines two read/write locks over one file: a semaphore lock that orders threads inside this
 * process, and a lock on the given file that orders processes. Every acquire takes the semaphore
 * lock first and the file lock second, and every release runs in the opposite order. The try
 * variants give back the semaphore hold when the file lock is refused, so a failed call leaves
 * neither held. The timeout variants split one time budget across both steps.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.os.SystemClock;

import com.valdanor.core.c.Logger2;

import java.io.File;

public class DualRWLock implements RWLock {

    private static final String logTag = "Vita.ReadWriteVLock";

    private final RWLock semaphoreLock;
    private final RWLock fileLock;

    public DualRWLock(File lockFile) {
        semaphoreLock = new SemaphoreRWLock();
        fileLock = new FileReentrantLock(lockFile);
    }

    @Override
    public void lockRead() {
        semaphoreLock.lockRead();
        fileLock.lockRead();
        Logger2.i(logTag, "lock read");
    }

    @Override
    public boolean tryLockRead() {
        if (semaphoreLock.tryLockRead()) {
            if (fileLock.tryLockRead()) {
                return true;
            }
            // The file lock was refused, so the semaphore hold is given back and the caller holds
            // nothing.
            semaphoreLock.unlockRead();
        }
        return false;
    }

    @Override
    public boolean tryLockReadTimeout(long timeoutMilliseconds) {
        long now = SystemClock.uptimeMillis();
        if (semaphoreLock.tryLockReadTimeout(timeoutMilliseconds)) {
            // Both steps share one budget: with a 1000 ms timeout and 300 ms spent on the
            // semaphore, the file lock gets 700 ms. If the first wait used it all, left is zero or
            // less, and the file lock's polling loop returns false at once.
            long left = timeoutMilliseconds - (SystemClock.uptimeMillis() - now);
            if (fileLock.tryLockReadTimeout(left)) {
                return true;
            }
            semaphoreLock.unlockRead();
        }
        return false;
    }

    @Override
    public void unlockRead() {
        // Released in the reverse of the acquire order, so the semaphore lock is given up only
        // after the file lock.
        fileLock.unlockRead();
        semaphoreLock.unlockRead();
        Logger2.v(logTag, "unlock read");
    }

    @Override
    public void lockWrite() {
        semaphoreLock.lockWrite();
        fileLock.lockWrite();
        Logger2.v(logTag, "lock write");
    }

    @Override
    public boolean tryLockWrite() {
        if (semaphoreLock.tryLockWrite()) {
            if (fileLock.tryLockWrite()) {
                return true;
            }
            semaphoreLock.unlockWrite();
        }
        return false;
    }

    @Override
    public boolean tryLockWriteTimeout(long timeoutMilliseconds) {
        long now = SystemClock.uptimeMillis();
        if (semaphoreLock.tryLockWriteTimeout(timeoutMilliseconds)) {
            long left = timeoutMilliseconds - (SystemClock.uptimeMillis() - now);
            if (fileLock.tryLockWriteTimeout(left)) {
                return true;
            }
            semaphoreLock.unlockWrite();
        }
        return false;
    }

    @Override
    public void unlockWrite() {
        fileLock.unlockWrite();
        semaphoreLock.unlockWrite();
        Logger2.v(logTag, "unlock write");
    }
}
