/*
 * Holds an exclusive lock on a named file under the app's files directory, which lets separate
 * processes of the app coordinate. Callers acquire the lock with one of the two create methods,
 * check isLocked, and finish with releaseLock, which also closes the channel. The channel and lock
 * fields are shared between these calls.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.storage.StorageType;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLockHelper {
    private static final String TAG = "PinRC.FileLockHelper";
    private final String fileName;
    private FileChannel channel = null;
    private FileLock lock = null;

    public FileLockHelper(String fileName) {
        this.fileName = fileName;
    }

    public void createProcessLock(){
        File filesDir = StorageUtils.getFilesDir(PddActivityThread.getApplication(), StorageType.BASIC_SUPPORT);
        try {
            // The stream opens in append mode so existing file contents are kept; the file exists
            // only to carry the lock.
            channel = new FileOutputStream(new File(filesDir, fileName), true).getChannel();
            // Blocks until no other process holds the lock. Failures, including an overlapping
            // lock already held in this process, are logged and reported, and the channel is
            // closed.
            lock = channel.lock();
        } catch (Exception e) {
            Logger2.error(TAG, "createProcessLock exception: ", e);
            MReporter.report(ErrorCode.CreateProcessLockFail.code, SafeCollections.getMessage(e));
            closeQuietly(channel);
        }
    }

    public void createProcessLockNotWait() {
        File filesDir = StorageUtils.getFilesDir(PddActivityThread.getApplication(), StorageType.BASIC_SUPPORT);
        try {
            channel = new FileOutputStream(new File(filesDir, fileName), true).getChannel();
            // tryLock returns at once, with null when another process holds the lock. That case is
            // only logged, and the channel stays open until releaseLock.
            lock = channel.tryLock();
            if (lock == null) {
                Logger2.error(TAG, "createProcessLockNotWait file has locked: " + fileName);
            } else if (!lock.isValid()) {
                Logger2.error(TAG, "createProcessLockNotWait file has locked: " + fileName);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "createProcessLockNotWait exception: ", e);
            closeQuietly(channel);
        }
    }

    public boolean releaseLock() {
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "release lock failed", e);
            return false;
        } finally {
            closeQuietly(channel);
        }
        return true;
    }

    public boolean isLocked() {
        return lock != null && lock.isValid();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignore) {
            // ignore exception
        }
    }
}
