/*
 * Wraps another access DAO so that each call holds a read or write file lock while it runs, and
 * exceptions never reach the caller. Reads take the read lock and writes, including updateAll,
 * take the write lock, each with a timeout of 10000. If the lock is not obtained, the call does
 * nothing and returns an empty list, null or nothing. A delegate exception is reported to the
 * database exception handler, logged, and sent to the error tracker under code 37 with the
 * operation name and a few tags, after which a default value is returned. The lock is released in
 * finally only after it was acquired, because a failed try returns before the try block.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.component.ComponentKey;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseExceptionHandler;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Guards the delegate with the file lock and reports failures instead of throwing them.
public class SafeVitaAccessDao implements VitaAccessDao {

    private static final String LOG_TAG = "Vita.SafelyVitaAccessDao";

    /**
     * Does the actual work, and is only called while this class holds the matching lock.
     */
    private final VitaAccessDao delegate;
    /**
     * Shared read/write lock; the operation name given when locking is given again when unlocking.
     */
    private final VitaFileLock accessLock;

    public SafeVitaAccessDao(VitaAccessDao delegate, VitaFileLock accessLock) {
        this.delegate = delegate;
        this.accessLock = accessLock;
    }

    @Override
    public List<VitaAccessInfo> loadAll() {
        String dbOperation = "loadAllVitaAccessInfo";
        // Created up front so that both a lock timeout and a delegate failure return an empty list
        // rather than null.
        List<VitaAccessInfo> accessInfoList = new ArrayList<>();

        if (!accessLock.tryLockReadTimeout(dbOperation, 10000)) {
            return accessInfoList;
        }

        try {
            accessInfoList = delegate.loadAll();
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            Logger2.e(LOG_TAG, SafeFormatUtils.safeFormat("on catch exception in %s", dbOperation), e);

            HashMap<String, String> tags = new HashMap<>();
            SafeCollections.put((Map) tags, "exception", (Object) SafeCollections.getMessage(e));
            VitaContext.getErrorTracker().track(37, dbOperation, tags);
        } finally {
            accessLock.unlockRead(dbOperation);
        }

        return accessInfoList;
    }

    @Override
    public void insert(VitaAccessInfo vitaAccessInfo) {
        String dbOperation = "insertVitaAccessInfo";
        if (!accessLock.tryLockWriteTimeout(dbOperation, 10000)) {
            return;
        }

        try {
            // Only an info line marks success; nothing is returned, so callers cannot tell a
            // written record from a dropped one.
            delegate.insert(vitaAccessInfo);
            Logger2.i(LOG_TAG, "insert success");
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            Logger2.e(LOG_TAG, SafeFormatUtils.safeFormat("on catch exception in %s", dbOperation), e);

            HashMap<String, String> tags = new HashMap<>();
            SafeCollections.put((Map) tags, "exception", (Object) SafeCollections.getMessage(e));
            // compId is the only field of the record that is added to the tags.
            SafeCollections.put((Map) tags, "compId", (Object) vitaAccessInfo.compId);
            VitaContext.getErrorTracker().track(37, dbOperation, tags);
        } finally {
            accessLock.unlockWrite(dbOperation);
        }
    }

    @Override
    public void insertAll(List<VitaAccessInfo> vitaAccessInfos) {
        String dbOperation = "insertAllVitaAccessInfo";
        if (!accessLock.tryLockWriteTimeout(dbOperation, 10000)) {
            return;
        }

        try {
            delegate.insertAll(vitaAccessInfos);
            Logger2.i(LOG_TAG, "insertAll success");
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            Logger2.e(LOG_TAG, SafeFormatUtils.safeFormat("on catch exception in %s", dbOperation), e);

            HashMap<String, String> tags = new HashMap<>();
            SafeCollections.put((Map) tags, "exception", (Object) SafeCollections.getMessage(e));
            // Only the list's size is tagged, not its contents.
            SafeCollections.put((Map) tags, "size", (Object) String.valueOf(SafeCollections.size(vitaAccessInfos)));
            VitaContext.getErrorTracker().track(37, dbOperation, tags);
        } finally {
            accessLock.unlockWrite(dbOperation);
        }
    }

    @Override
    public List<VitaAccessInfo> getByCompId(String vitaCompId) {
        String dbOperation = "getVitaAccessInfoByCompId";
        if (!accessLock.tryLockReadTimeout(dbOperation, 10000)) {
            // A fresh empty list here, the same as after a failure, so callers see no difference
            // from a component that has no rows.
            return new ArrayList<>();
        }

        try {
            // Returning inside try still runs finally, so the read lock is released before the
            // caller receives the list.
            return delegate.getByCompId(vitaCompId);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            Logger2.e(LOG_TAG, SafeFormatUtils.safeFormat("on catch exception in %s", dbOperation), e);

            HashMap<String, String> tags = new HashMap<>();
            SafeCollections.put((Map) tags, "exception", (Object) SafeCollections.getMessage(e));
            SafeCollections.put((Map) tags, "compId", (Object) vitaCompId);
            VitaContext.getErrorTracker().track(37, dbOperation, tags);
        } finally {
            accessLock.unlockRead(dbOperation);
        }

        return new ArrayList<>();
    }

    @Override
    public VitaAccessInfo getByCompIdVersion(String vitaCompId, String version) {
        String dbOperation = "getVitaAccessInfoByCompIdVersion";
        // Null here covers three cases: lock timeout, delegate failure, and no matching row.
        // updateAll does not go through this method; it runs its lookups on the delegate.
        if (!accessLock.tryLockReadTimeout(dbOperation, 10000)) {
            return null;
        }

        try {
            return delegate.getByCompIdVersion(vitaCompId, version);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            Logger2.e(LOG_TAG, SafeFormatUtils.safeFormat("on catch exception in %s", dbOperation), e);

            HashMap<String, String> tags = new HashMap<>();
            SafeCollections.put((Map) tags, "exception", (Object) SafeCollections.getMessage(e));
            SafeCollections.put((Map) tags, "compId", (Object) vitaCompId);
            VitaContext.getErrorTracker().track(37, dbOperation, tags);
        } finally {
            accessLock.unlockRead(dbOperation);
        }

        return null;
    }

    @Override
    public void updateAll(Set<ComponentKey> accessComponents) {
        // The interface default runs on the delegate while this class holds the write lock, so the
        // lookups and the final insertAll happen under one lock. If the lock is not acquired, the
        // update is dropped. This catch handles what escapes, such as exceptions from the
        // delegate, recordAccess or the component keys.
        if (!accessLock.tryLockWriteTimeout("updateVitaAccessInfoAll", 10000)) {
            return;
        }

        try {
            // For RoomVitaAccessDao this is its own override, which also wraps the whole batch in
            // one database transaction.
            delegate.updateAll(accessComponents);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            Logger2.e(LOG_TAG, SafeFormatUtils.safeFormat("on catch exception in %s", "updateVitaAccessInfoAll"), e);

            HashMap<String, String> tags = new HashMap<>();
            SafeCollections.put((Map) tags, "exception", (Object) SafeCollections.getMessage(e));
            VitaContext.getErrorTracker().track(37, "updateVitaAccessInfoAll", tags);
        } finally {
            accessLock.unlockWrite("updateVitaAccessInfoAll");
        }
    }
}
