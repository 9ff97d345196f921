/*
 * Provides a counted read/write lock on a single file that other processes can see. Only the first
 * hold takes an operating-system lock on the file: a shared lock through a read-only channel for
 * reading, or an exclusive lock through a write-only channel for writing. Further holds only raise
 * readCount or writeCount, and only the last release gives the file lock back. Taking a write
 * while reads are held swaps the shared lock for the exclusive one, and dropping the last write
 * while reads remain swaps it back. The counts belong to the instance, not to a thread, and the
 * synchronized methods keep them in step with the lock fields.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.os.SystemClock;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.c.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileReentrantLock implements RWLock {

    private static final String logTag = "Vita.ReentrantFileLock";

    /**
     * Number of outstanding read and write holds on this instance; both are changed only inside
     * synchronized methods.
     */
    private volatile int readCount = 0;
    private volatile int writeCount = 0;

    private final File lockFile;

    /**
     * Kept so the release helpers can free each lock and close the channel it was taken through.
     */
    private FileLock readFileLock;
    private FileLock writeFileLock;

    public FileReentrantLock(File lockFile) {
        this.lockFile = lockFile;
        // The file is created here if it is missing; a failure is only logged, and each acquire
        // helper then catches and logs its own open error.
        if (!SafeCollections.exists(lockFile)) {
            try {
                lockFile.createNewFile();
            } catch (IOException e) {
                Logger2.e(logTag, "ReentrantFileLock", e);
            }
        }
    }

    @Override
    public synchronized void lockRead() {
        // Only a hold with nothing already held goes to the file. When writes are held, the
        // exclusive lock already covers reading, so the else branch just counts.
        if (readCount == 0 && writeCount == 0) {
            Logger2.v(logTag, "lockRead before => read lock count: %d(%s), write lock count: %d(%s), do lock read",
                    readCount, readLockState(), writeCount, writeLockState());
            // acquireReadLock blocks until the shared lock is granted and logs its own errors, so
            // the count is raised in either case.
            acquireReadLock();
            readCount++;
            Logger2.v(logTag, "lockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
        } else {
            Logger2.v(logTag, "lockRead before => read lock count: %d(%s), write lock count: %d(%s), do read counter++", readCount, readLockState(), writeCount, writeLockState());
            readCount++;
            Logger2.v(logTag, "lockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
        }
    }

    @Override
    public synchronized boolean tryLockRead() {
        // Same rule as lockRead, except that the first hold asks for the file lock without waiting
        // and leaves the count unchanged when it is refused.
        if (readCount == 0 && writeCount == 0) {
            Logger2.v(logTag, "tryLockRead before => read lock count: %d(%s), write lock count: %d(%s), do lock read", readCount, readLockState(), writeCount, writeLockState());
            boolean success = tryAcquireReadLock();
            if (success) {
                readCount++;
                Logger2.v(logTag, "tryLockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
                return true;
            }
            Logger2.v(logTag, "tryLockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
            return false;
        }
        // A read or write hold already exists, so this call succeeds without touching the file.
        Logger2.v(logTag, "tryLockRead before => read lock count: %d(%s), write lock count: %d(%s), do read counter++", readCount, readLockState(), writeCount, writeLockState());
        readCount++;
        Logger2.v(logTag, "tryLockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
        return true;
    }

    /**
     * Not synchronized, so the monitor is free while it sleeps. It polls tryLockRead every 200 ms
     * until the elapsed time reaches the timeout: with 500 ms, attempts run at about 0, 200 and
     * 400 ms, and the check near 600 ms returns false. A timeout of zero or less returns false
     * with no attempt, and an interrupt during the sleep ends the wait with false.
     */
    @Override
    public boolean tryLockReadTimeout(long timeoutMilliseconds) {
        long now = SystemClock.uptimeMillis();
        while (true) {
            long usedTime = SystemClock.uptimeMillis() - now;
            if (usedTime >= timeoutMilliseconds) {
                return false;
            }
            boolean locked = tryLockRead();
            if (locked) {
                return true;
            }
            try {
                Thread.sleep(200);
            } catch (Throwable e) {
                //ignore
                return false;
            }
        }
    }

    @Override
    public synchronized void unlockRead() {
        // An unlock with no read hold is ignored instead of driving the count below zero.
        if (readCount == 0) {
            Logger2.v(logTag, "unlockRead before => read lock count: %d(%s), write lock count: %d(%s), do nothing", readCount, readLockState(), writeCount, writeLockState());
            Logger2.v(logTag, "unlockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
            return;
        }

        // The last read hold frees the shared file lock only when no write hold exists; with
        // writes held, the exclusive lock stays and just the count drops.
        if (readCount == 1 && writeCount == 0) {
            Logger2.v(logTag, "unlockRead before => read lock count: %d(%s), write lock count: %d(%s), do unlock read", readCount, readLockState(), writeCount, writeLockState());
            releaseReadLock();
            readCount--;
            Logger2.v(logTag, "unlockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
            return;
        }

        Logger2.v(logTag, "unlockRead before => read lock count: %d(%s), write lock count: %d(%s), do read counter--", readCount, readLockState(), writeCount, writeLockState());
        readCount--;
        Logger2.v(logTag, "unlockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
    }

    @Override
    public synchronized void lockWrite() {
        // Three cases: with nothing held the exclusive lock is taken, with reads held the shared
        // lock is swapped for the exclusive one, and with a write already held the call only
        // counts.
        if (readCount == 0 && writeCount == 0) {
            Logger2.v(logTag, "lockWrite before => read lock count: %d(%s), write lock count: %d(%s), do lock write", readCount, readLockState(), writeCount, writeLockState());
            acquireWriteLock();
            writeCount++;
            Logger2.v(logTag, "lockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
        } else if (readCount > 0 && writeCount == 0) {
            Logger2.v(logTag, "lockWrite before => read lock count: %d(%s), write lock count: %d(%s), do unlock read() and lock write()", readCount, readLockState(), writeCount, writeLockState());
            // The shared lock is freed before the exclusive one is requested, because a second
            // lock over the same region held by this process is refused with an exception.
            // readCount is left as it is, so both counts are above zero afterwards.
            releaseReadLock();
            acquireWriteLock();
            writeCount++;
            Logger2.v(logTag, "lockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
        } else {
            Logger2.v(logTag, "lockWrite before => read lock count: %d(%s), write lock count: %d(%s), do write counter++", readCount, readLockState(), writeCount, writeLockState());
            // A write hold already exists, so this nests another one whatever readCount is.
            writeCount++;
            Logger2.v(logTag, "lockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
        }
    }

    @Override
    public synchronized boolean tryLockWrite() {
        if (readCount == 0 && writeCount == 0) {
            Logger2.v(logTag, "tryLockWrite before => read lock count: %d(%s), write lock count: %d(%s), do lock write", readCount, readLockState(), writeCount, writeLockState());
            boolean success = tryAcquireWriteLock();
            if (success) {
                writeCount++;
                Logger2.v(logTag, "tryLockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
                return true;
            }
            Logger2.v(logTag, "tryLockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
            return false;
        }
        // Unlike lockWrite, reads held with no write make the try fail instead of swapping locks,
        // and nothing changes.
        if (readCount > 0 && writeCount == 0) {
            Logger2.v(logTag, "tryLockWrite before => read lock count: %d(%s), write lock count: %d(%s), do unlock read() and lock write()", readCount, readLockState(), writeCount, writeLockState());
            return false;
        }
        Logger2.v(logTag, "tryLockWrite before => read lock count: %d(%s), write lock count: %d(%s), do write counter++", readCount, readLockState(), writeCount, writeLockState());
        writeCount++;
        Logger2.v(logTag, "tryLockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
        return true;
    }

    /**
     * Same 200 ms polling as tryLockReadTimeout but built on tryLockWrite, so while reads are held
     * without a write it keeps failing until the timeout runs out.
     */
    @Override
    public boolean tryLockWriteTimeout(long timeoutMilliseconds) {
        long now = SystemClock.uptimeMillis();
        while (true) {
            long usedTime = SystemClock.uptimeMillis() - now;
            if (usedTime >= timeoutMilliseconds) {
                return false;
            }
            boolean locked = tryLockWrite();
            if (locked) {
                return true;
            }
            try {
                Thread.sleep(200);
            } catch (Throwable e) {
                //ignore
                return false;
            }
        }
    }

    @Override
    public synchronized void unlockWrite() {
        // An unlock with no write hold is ignored.
        if (writeCount == 0) {
            Logger2.v(logTag, "unlockWrite before => read lock count: %d(%s), write lock count: %d(%s), do nothing", readCount, readLockState(), writeCount, writeLockState());
            Logger2.v(logTag, "unlockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
            return;
        }

        // Nested write holds only count down; the exclusive lock stays until the last one is
        // released.
        if (writeCount > 1) {
            Logger2.v(logTag, "unlockWrite before => read lock count: %d(%s), write lock count: %d(%s), do write counter--", readCount, readLockState(), writeCount, writeLockState());
            writeCount--;
            Logger2.v(logTag, "unlockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
            return;
        }

        // Dropping the last write while reads remain swaps the exclusive lock back to a shared
        // one, so the outstanding reads still hold the file.
        if (readCount > 0 && writeCount == 1) {
            Logger2.v(logTag, "unlockWrite before => read lock count: %d(%s), write lock count: %d(%s), do lock read()", readCount, readLockState(), writeCount, writeLockState());
            releaseWriteLock();
            acquireReadLock();
            writeCount--;
            Logger2.v(logTag, "unlockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
            return;
        }

        // Last hold of any kind: the exclusive lock is freed and nothing remains on the file.
        Logger2.v(logTag, "unlockWrite before => read lock count: %d(%s), write lock count: %d(%s), do unlock write", readCount, readLockState(), writeCount, writeLockState());
        releaseWriteLock();
        writeCount--;
        Logger2.v(logTag, "unlockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockState(), writeCount, writeLockState());
    }

    private void acquireReadLock() {
        FileChannel flc = null;
        try {
            // A read-only channel can hold only a shared lock, and locking from 0 over
            // Long.MAX_VALUE bytes covers the whole file however long it grows. The channel stays
            // open on success because closing it would drop the lock; releaseReadLock closes it.
            flc = new FileInputStream(lockFile).getChannel();
            readFileLock = flc.lock(0, Long.MAX_VALUE, true);
        } catch (Throwable e) {
            Logger2.e(logTag, "doLockRead", e);
            IoUtils.closeQuietly(flc);
        }
    }

    private boolean tryAcquireReadLock() {
        FileChannel flc = null;
        try {
            flc = new FileInputStream(lockFile).getChannel();
            // tryLock gives null when another process holds an overlapping lock, and the channel
            // is then closed. An overlapping lock held by this process through another channel
            // throws instead and lands in the catch.
            FileLock fileLock = flc.tryLock(0, Long.MAX_VALUE, true);
            if (fileLock != null && fileLock.isValid()) {
                readFileLock = fileLock;
                return true;
            }
            IoUtils.closeQuietly(flc);
        } catch (Exception e) {
            Logger2.e(logTag, "doTryLockRead", e);
            IoUtils.closeQuietly(flc);
        }
        return false;
    }

    private void releaseReadLock() {
        try {
            // The validity check makes a repeated release a no-op. The field is not cleared, so
            // readLockState reports false after release.
            if (readFileLock != null && readFileLock.isValid()) {
                readFileLock.release();
                IoUtils.closeQuietly(readFileLock.channel());
            }
        } catch (Exception e) {
            Logger2.e(logTag, "doUnlockRead", e);
            IoUtils.closeQuietly(readFileLock.channel());
        }
    }

    private void acquireWriteLock() {
        FileChannel flc = null;
        try {
            // A write-only channel is needed for an exclusive lock, and opening the file this way
            // truncates it to zero length. lock() with no arguments locks the whole file
            // exclusively and blocks until it is granted.
            flc = new FileOutputStream(lockFile).getChannel();
            writeFileLock = flc.lock();
        } catch (Exception e) {
            Logger2.e(logTag, "doLockWrite", e);
            IoUtils.closeQuietly(flc);
        }
    }

    private boolean tryAcquireWriteLock() {
        FileChannel flc = null;
        try {
            flc = new FileOutputStream(lockFile).getChannel();
            FileLock fileLock = flc.tryLock();
            if (fileLock != null && fileLock.isValid()) {
                writeFileLock = fileLock;
                return true;
            }
            IoUtils.closeQuietly(flc);
        } catch (Exception e) {
            Logger2.e(logTag, "doTryLockWrite", e);
            IoUtils.closeQuietly(flc);
        }
        return false;
    }

    private void releaseWriteLock() {
        try {
            // As in releaseReadLock, the lock is freed and then its channel closed, with the
            // validity check absorbing a second call.
            if (writeFileLock != null && writeFileLock.isValid()) {
                writeFileLock.release();
                IoUtils.closeQuietly(writeFileLock.channel());
            }
        } catch (Exception e) {
            IoUtils.closeQuietly(writeFileLock.channel());
            Logger2.e(logTag, "doUnlockWrite", e);
        }
    }

    /**
     * Gives the text "true" or "false" for the log lines, telling whether the held lock object is
     * currently valid.
     */
    private String readLockState() {
        return String.valueOf(readFileLock != null && readFileLock.isValid());
    }

    private String writeLockState() {
        return String.valueOf(writeFileLock != null && writeFileLock.isValid());
    }

}
