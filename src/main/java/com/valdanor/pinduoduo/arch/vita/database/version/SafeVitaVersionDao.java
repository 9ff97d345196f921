/*
 * Wraps another VitaVersionDao so that each call runs only while holding a VitaFileLock. loadAll
 * and getByCompId take the read lock, and insert and insertAll take the write lock, each requested
 * with a timeout of 10 * 1000. When the lock is not obtained the delegate is skipped, so reads
 * return an empty list and writes do nothing. An Exception from the delegate is passed to
 * VitaDatabaseExceptionHandler, logged, and sent to the error tracker under code 37 with tags
 * naming the operation. The lock is released in finally whether or not the call threw.
 */
package com.valdanor.pinduoduo.arch.vita.database.version;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseExceptionHandler;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Guards every DAO call with the file lock and reports database exceptions instead of throwing them.
public class SafeVitaVersionDao implements VitaVersionDao {
    private final VitaVersionDao delegate;
    private final VitaFileLock lock;
    private static final String TAG = "Vita.SafelyVitaVersionDao";

    public SafeVitaVersionDao(VitaVersionDao delegate, VitaFileLock lock) {
        this.delegate = delegate;
        this.lock = lock;
    }

    @Override
    public List<VitaVersionInfo> loadAll() {
        // Default result returned when the read lock times out or the delegate throws, so in those
        // cases callers get an empty list rather than null.
        List<VitaVersionInfo> result = new ArrayList<>();
        final String BIZ_NAME = "loadAllVitaVersionInfo";
        if (lock.tryLockReadTimeout(BIZ_NAME, 10 * 1000)) {
            try {
                // Replaced only if delegate.loadAll returns normally.
                result = delegate.loadAll();
            } catch (Exception e) {
                VitaDatabaseExceptionHandler.reportException(e);
                Logger2.error(TAG, SafeFormatUtils.safeFormat("on catch exception in %s", BIZ_NAME), e);
                HashMap<String, String> tags = new HashMap<>();
                SafeCollections.put(tags, "exception", SafeCollections.getMessage(e));
                SafeCollections.put(tags, "biz", BIZ_NAME);
                VitaContext.getErrorTracker().track(37, BIZ_NAME, tags);
            } finally {
                // Reached only after the lock was acquired, so every unlock pairs with a
                // successful tryLock.
                lock.unlockRead(BIZ_NAME);
            }
        }

        return result;
    }

    @Override
    public void insertAll(List<VitaVersionInfo> versions) {
        final String BIZ_NAME = "insertAllVitaVersionInfo";
        // Unlike the other methods, insertAll logs its start before waiting for the lock.
        Logger2.info(TAG, BIZ_NAME);
        if (lock.tryLockWriteTimeout(BIZ_NAME, 10 * 1000)) {
            try {
                delegate.insertAll(versions);
                Logger2.info(TAG, "insertAll success");
            } catch (Exception e) {
                VitaDatabaseExceptionHandler.reportException(e);
                Logger2.error(TAG, SafeFormatUtils.safeFormat("on catch exception in %s", BIZ_NAME), e);
                HashMap<String, String> tags = new HashMap<>();
                SafeCollections.put(tags, "exception", SafeCollections.getMessage(e));
                SafeCollections.put(tags, "biz", BIZ_NAME);
                // The batch size is added to the tags, for example "3" for a three-element list.
                SafeCollections.put(tags, "size", String.valueOf(SafeCollections.size(versions)));
                VitaContext.getErrorTracker().track(37, BIZ_NAME, tags);
            } finally {
                lock.unlockWrite(BIZ_NAME);
            }
        }

    }

    @Override
    public void insert(VitaVersionInfo version) {
        final String BIZ_NAME = "insertVitaVersionInfo";
        if (lock.tryLockWriteTimeout(BIZ_NAME, 10 * 1000)) {
            try {
                delegate.insert(version);
                Logger2.info(TAG, "insert success");
            } catch (Exception e) {
                VitaDatabaseExceptionHandler.reportException(e);
                Logger2.error(TAG, SafeFormatUtils.safeFormat("on catch exception in %s", BIZ_NAME), e);
                HashMap<String, String> tags = new HashMap<>();
                SafeCollections.put(tags, "exception", SafeCollections.getMessage(e));
                // Tags carry the entity's compId and operator in place of a biz tag.
                SafeCollections.put(tags, "compId", version.compId);
                SafeCollections.put(tags, "operator", version.operator);
                VitaContext.getErrorTracker().track(37, BIZ_NAME, tags);
            } finally {
                lock.unlockWrite(BIZ_NAME);
            }
        }
    }

    @Override
    public List<VitaVersionInfo> getByCompId(String compId) {
        List<VitaVersionInfo> result = new ArrayList<>();
        final String BIZ_NAME = "getVitaVersionInfoByCompId";
        // Same pattern as loadAll: on timeout or failure, the empty list created above is
        // returned.
        if (lock.tryLockReadTimeout(BIZ_NAME, 10 * 1000)) {
            try {
                result = delegate.getByCompId(compId);
            } catch (Exception e) {
                VitaDatabaseExceptionHandler.reportException(e);
                Logger2.error(TAG, SafeFormatUtils.safeFormat("on catch exception in %s", BIZ_NAME), e);
                HashMap<String, String> tags = new HashMap<>();
                // The queried compId is included in the tags to identify the failed lookup.
                SafeCollections.put(tags, "compId", compId);
                SafeCollections.put(tags, "biz", BIZ_NAME);
                SafeCollections.put(tags, "exception", SafeCollections.getMessage(e));
                VitaContext.getErrorTracker().track(37, BIZ_NAME, tags);
            } finally {
                lock.unlockRead(BIZ_NAME);
            }
        }

        return result;
    }
}
