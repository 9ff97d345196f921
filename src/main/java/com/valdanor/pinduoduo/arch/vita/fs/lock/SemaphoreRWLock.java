/*
 * Gives an in-process read/write lock built from two single-permit semaphores. readSemaphore
 * guards readCount; the first reader takes writeSemaphore for the whole group and the last reader
 * gives it back, so writers wait until no reads are held and readers wait while a writer holds it.
 * Write holds nest per thread through writerThread and writeCount, while read holds are counted
 * but not tied to a thread. The blocking calls clear the interrupt status before waiting and
 * restore it afterwards.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.os.SystemClock;

import com.valdanor.core.c.Logger2;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SemaphoreRWLock implements RWLock {
    private static final String logTag = "Vita.RWLockSemaphore";

    /**
     * Held while readCount changes together with the writeSemaphore step, so two readers cannot
     * both see themselves as first or last.
     */
    private final Semaphore readSemaphore = new Semaphore(1);
    private final AtomicInteger readCount = new AtomicInteger(0);

    private final Semaphore writeSemaphore = new Semaphore(1);
    private final AtomicInteger writeCount = new AtomicInteger(0);

    /**
     * The thread holding the write lock, or null; it lets that thread nest further write holds
     * without waiting on writeSemaphore.
     */
    private final AtomicReference<Thread> writerThread = new AtomicReference<>();

    public SemaphoreRWLock() {

    }

    @Override
    public void lockRead() {
        // The interrupt flag is cleared here and restored afterwards. The acquires keep waiting
        // through an interrupt, so the lock is held on return.
        boolean isInterrupted = Thread.interrupted();
        readSemaphore.acquireUninterruptibly();
        // The first reader takes writeSemaphore while still holding readSemaphore, so later
        // readers queue behind it until any writer has left.
        if (readCount.incrementAndGet() == 1) {
            writeSemaphore.acquireUninterruptibly();
        }
        readSemaphore.release();
        if (isInterrupted) {
            Thread.currentThread().interrupt();
        }
        Logger2.v(logTag, "readLock");
    }


    @Override
    public boolean tryLockRead() {
        boolean locked = readSemaphore.tryAcquire();
        if (!locked) {
            return false;
        }
        int readCountVal = readCount.incrementAndGet();
        if (readCountVal == 1) {
            boolean hasWriteLocked = writeSemaphore.tryAcquire();
            if (!hasWriteLocked) {
                // The count is undone so that the next reader again counts as first and retries
                // writeSemaphore.
                readCount.decrementAndGet();
                readSemaphore.release();
                return false;
            }
        }
        readSemaphore.release();
        return true;
    }

    @Override
    public boolean tryLockReadTimeout(long timeoutMilliseconds) {
        boolean isInterrupted = Thread.interrupted();
        long now = SystemClock.uptimeMillis();
        boolean locked = false;
        try {
            // An interrupt during this wait is logged and treated as failure; the interrupt status
            // is restored in finally only if it was set on entry.
            locked = readSemaphore.tryAcquire(timeoutMilliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger2.e(logTag, "tryLockRead InterruptedException", e);
        } finally {
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        if (!locked) {
            return false;
        }
        int readCountVal = readCount.incrementAndGet();
        if (readCountVal == 1) {
            // The second wait gets what is left of the budget: a 1000 ms timeout with 400 ms spent
            // on readSemaphore leaves 600 ms for writeSemaphore.
            long left = timeoutMilliseconds - (SystemClock.uptimeMillis() - now);
            isInterrupted = Thread.interrupted();
            boolean hasWriteLocked = false;
            try {
                hasWriteLocked = writeSemaphore.tryAcquire(left, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger2.e(logTag, "tryLockRead InterruptedException", e);
            } finally {
                if (isInterrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!hasWriteLocked) {
                readCount.decrementAndGet();
                readSemaphore.release();
                return false;
            }
        }
        readSemaphore.release();
        return true;
    }

    @Override
    public void unlockRead() {
        // Ignored when no read is held, so extra unlocks cannot drive the count negative.
        if (readCount.get() == 0) {
            Logger2.d(logTag, "has no read lock");
            return;
        }
        boolean isInterrupted = Thread.interrupted();
        try {
            readSemaphore.acquireUninterruptibly();
        } finally {
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // The last reader hands writeSemaphore back, letting a waiting writer in.
        if (readCount.decrementAndGet() == 0) {
            writeSemaphore.release();
        }
        readSemaphore.release();
        Logger2.v(logTag, "readUnlock");
    }

    @Override
    public void lockWrite() {
        boolean isInterrupted = Thread.interrupted();
        try {
            // A thread that already owns the write lock only raises the count; any other thread
            // waits for writeSemaphore and then records itself as owner.
            if (writerThread.get() != Thread.currentThread()) {
                writeSemaphore.acquireUninterruptibly();
                writerThread.set(Thread.currentThread());
                writeCount.incrementAndGet();
            } else {
                int count = writeCount.incrementAndGet();
                Logger2.v(logTag, "current thread lock count:%d", count);
                return;
            }
        } finally {
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        Logger2.v(logTag, "writeLock");
    }

    @Override
    public boolean tryLockWrite() {
        // Same reentrancy check as lockWrite, followed by one attempt that does not wait.
        if (writerThread.get() == Thread.currentThread()) {
            int count = writeCount.incrementAndGet();
            Logger2.v(logTag, "current thread lock count:%d", count);
            return true;
        }
        boolean hasWriteLocked = writeSemaphore.tryAcquire();
        if (hasWriteLocked) {
            writerThread.set(Thread.currentThread());
            writeCount.incrementAndGet();
            Logger2.v(logTag, "tryLockWrite true");
            return true;
        }
        Logger2.v(logTag, "tryLockWrite false");
        return false;
    }

    @Override
    public boolean tryLockWriteTimeout(long timeoutMilliseconds) {
        boolean locked = false;
        boolean isInterrupted = Thread.interrupted();
        try {
            if (writerThread.get() == Thread.currentThread()) {
                int count = writeCount.incrementAndGet();
                Logger2.v(logTag, "current thread lock count:%d", count);
                return true;
            }
            locked = writeSemaphore.tryAcquire(timeoutMilliseconds, TimeUnit.MILLISECONDS);
            if (locked) {
                writerThread.set(Thread.currentThread());
                writeCount.incrementAndGet();
                Logger2.v(logTag, "tryLockWrite true");
                return true;
            }
            Logger2.v(logTag, "tryLockWrite false");
        } catch (InterruptedException e) {
            Logger2.e(logTag, "tryLockWrite InterruptedException", e);
        } finally {
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    @Override
    public void unlockWrite() {
        // Ignored when no write is held; the calling thread is not compared with writerThread.
        if (writeCount.get() == 0) {
            Logger2.d(logTag, "has no write lock");
            return;
        }
        int count = writeCount.decrementAndGet();
        if (0 == count) {
            // The owner is cleared before the permit is released; in the other order, a new writer
            // could record itself and then be overwritten with null.
            writerThread.set(null);
            writeSemaphore.release();
            Logger2.v(logTag, "writeUnlock");
        }
        Logger2.v(logTag, "current write count:%d", writeCount.get());
    }


}
