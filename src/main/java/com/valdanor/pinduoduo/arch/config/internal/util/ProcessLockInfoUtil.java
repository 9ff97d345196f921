/*
 * Takes exclusive cross-process locks on files named by a key inside an app-private directory,
 * whose name differs between production and test environments. One method blocks until the lock is
 * free and the other gives up at once. Both hand back the open channel and the lock as a Pair,
 * which the caller must later pass to releaseLock to release the lock and close the channel.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.content.Context;
import android.util.Pair;

import com.melvetor.android.common.util.CloseUtils;
import com.valdanor.pinduoduo.arch.config.mango.util.MLog;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class ProcessLockInfoUtil {
    public static Pair<FileChannel, FileLock> createProcessLock(String key) {
        String tempDirName = (Foundation.instance().environment().isProd()) ? "remote_config_temp" : "remote_config_temp_test";
        File dirFile = Foundation.instance().app().getDir(tempDirName, Context.MODE_PRIVATE);
        FileChannel fileChannelLock = null;
        try {
            File exceptionFile = new File(dirFile, key);

            // Append mode opens or creates the file without truncating it; only the lock matters
            // here, not the contents.
            fileChannelLock = new FileOutputStream(exceptionFile, true).getChannel();
            FileLock fileLock = fileChannelLock.lock();
            Pair<FileChannel, FileLock> lockInfo = new Pair<>(fileChannelLock, fileLock);
            // Clearing the local hands ownership of the channel to the caller, so the finally
            // block closes it only when locking failed.
            fileChannelLock = null;
            return lockInfo;
        } catch (Exception e) {
            MLog.e("createProcessLock exception: ", e);
        } finally {
            IOUtils.closeQuietly(fileChannelLock);
        }
        return null;
    }

    public static Pair<FileChannel, FileLock> createProcessLockNotWait(String key) {
        String tempDirName = (Foundation.instance().environment().isProd()) ? "remote_config_temp" : "remote_config_temp_test";
        File dirFile = Foundation.instance().app().getDir(tempDirName, Context.MODE_PRIVATE);
        FileChannel fileChannelLock = null;
        try {
            File exceptionFile = new File(dirFile, key);

            fileChannelLock = new FileOutputStream(exceptionFile, true).getChannel();
            // tryLock returns null at once when another process holds the lock. An overlapping
            // lock already held in this process throws and is caught below, so both cases end by
            // returning null.
            FileLock fileLock = fileChannelLock.tryLock();
            if (fileLock != null && fileLock.isValid()) {
                Pair<FileChannel, FileLock> lockInfo = new Pair<>(fileChannelLock, fileLock);
                fileChannelLock = null;
                return lockInfo;
            } else {
                MLog.e("createProcessLockNotWait file has locked: " + key);
            }
        } catch (Exception e) {
            MLog.e("createProcessLockNotWait exception: ", e);
        } finally {
            IOUtils.closeQuietly(fileChannelLock);
        }
        return null;
    }

    public static boolean releaseLock(Pair<FileChannel, FileLock> lockInfo) {
        if (lockInfo == null) {
            return false;
        }
        // Returns true when the lock was released or there was none. The channel is closed in
        // every case, even when release throws.
        try {
            if (lockInfo.second != null) {
                lockInfo.second.release();
            }
            return true;
        } catch (Exception e) {
            MLog.e("release lock failed", e);
        } finally {
            CloseUtils.closeQuietly(lockInfo.first);
        }
        return false;
    }

    public static boolean releaseLock(boolean modifySwitch, Pair<FileChannel, FileLock> lockInfo) {
        // When the switch is off, nothing is released or closed and false is returned, so the lock
        // stays held.
        if (modifySwitch) {
            return releaseLock(lockInfo);
        }
        return false;

    }

}
