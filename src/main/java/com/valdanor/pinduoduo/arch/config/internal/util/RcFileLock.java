/*
 * Gives the process one object that holds a lock on consistentAb.lock in the app's files
 * directory, either shared for readers or exclusive for a writer. get() creates the singleton
 * lazily, and the constructor makes sure the directory and file exist. Each lock method opens a
 * new channel on the file and stores the resulting FileLock in the lock field. It returns true at
 * once if a valid lock of the requested kind is already held. unlock releases that lock and closes
 * its channel.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.storage.StorageType;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * 基于 consistentAb.lock 文件锁的跨进程读写锁
 */
public class RcFileLock {
    private static final String TAG = "PinRC.RCFileLock";
    private final File lockFile;
    /**
     * Guards the lazy creation of the singleton in get().
     */
    private static final Object LOCK = new Object();
    private static final File lockDir = StorageUtils.getFilesDir(PddActivityThread.getApplication(), StorageType.BASIC_SUPPORT);

    private static RcFileLock instance;

    public static RcFileLock get() {
        if (instance != null) return instance;
        synchronized (LOCK) {
            if (instance != null) return instance;
            instance = new RcFileLock();
            return instance;
        }
    }

    /**
     * The one lock this object holds at a time; both lock kinds write it. After unlock it stays
     * set, but isValid() then reports false, so both is*Locked checks fail.
     */
    private FileLock lock;

    private RcFileLock() {
        this.lock = null;
        if (!SafeCollections.exists(lockDir)) {
            lockDir.mkdirs();
        }

        lockFile = new File(lockDir, "consistentAb.lock");
        if (!SafeCollections.exists(lockFile)) {
            try {
                lockFile.createNewFile();
            } catch (IOException e) {
                Logger2.error(TAG, "createNewFile exception: ", e);
            }
        }
    }

    public synchronized boolean tryLockWrite() {
        if (isWriteLocked()) return true;
        FileChannel channel = null;
        try {
            // An exclusive lock needs a writable channel, hence the output stream, which also
            // empties the file; the file carries no data. On success the channel stays open until
            // unlock closes it.
            channel = new FileOutputStream(lockFile).getChannel();
            // tryLock returns null when another process holds an overlapping lock. An overlapping
            // lock already held inside this JVM throws instead, and the catch turns that into
            // false.
            lock = channel.tryLock();

            if (lock == null || !lock.isValid()) {
                Logger2.error(TAG, "tryLockWrite failed: " + lockFile.getAbsoluteFile());
                MUtils.closeQuietly(channel);
                return false;
            }

            Logger2.info(TAG, "tryLockWrite success");
            return true;
        } catch (Throwable th) {
            Logger2.error(TAG, "tryLockWrite", th);
            MUtils.closeQuietly(channel);
            return false;
        }
    }

    public synchronized boolean tryLockRead() {
        if (isReadLocked()) return true;
        FileChannel channel = null;
        try {
            // A shared lock needs a readable channel, hence the input stream.
            channel = new FileInputStream(lockFile).getChannel();
            // 非阻塞地尝试获取共享锁
            lock = channel.tryLock(0L, Long.MAX_VALUE, true);
            if (lock == null || !lock.isValid()) {
                Logger2.error(TAG, "tryLockRead failed: " + lockFile.getAbsoluteFile());
                MUtils.closeQuietly(channel);
                return false;
            }

            Logger2.info(TAG, "tryLockRead success");
        } catch (Throwable th) {
            Logger2.error(TAG, "tryLockRead", th);
            MUtils.closeQuietly(channel);
            return false;
        }
        return true;
    }

    /**
     * Like tryLockRead, but the calling thread waits until no other process holds the exclusive
     * lock.
     */
    public synchronized boolean lockRead() {
        if (isReadLocked()) return true;
        FileChannel channel = null;
        try {
            channel = new FileInputStream(lockFile).getChannel();
            // 阻塞直到获取到共享锁
            lock = channel.lock(0L, Long.MAX_VALUE, true);
            if (lock == null || !lock.isValid()) {
                Logger2.error(TAG, "lockRead failed: " + lockFile.getAbsoluteFile());
                MUtils.closeQuietly(channel);
                return false;
            }

            Logger2.info(TAG, "lockRead success");
        } catch (Throwable th) {
            Logger2.error(TAG, "lockRead", th);
            MUtils.closeQuietly(channel);
            return false;
        }
        return true;
    }

    public boolean isReadLocked() {
        return lock != null && lock.isValid() && lock.isShared();
    }

    private boolean isWriteLocked() {
        return lock != null && lock.isValid() && !lock.isShared();
    }

    /**
     * With no lock held this does nothing. The channel is closed in finally, so it is closed even
     * when release throws.
     */
    public synchronized void unlock() {
        try {
            if (lock != null) lock.release();
        } catch (Exception e) {
            Logger2.error(TAG, "release lock failed", e);
        } finally {
            if (lock != null)
                MUtils.closeQuietly(lock.channel());
        }
    }
}
