/*
 * Wraps another UriDao so that each of its six operations runs under the shared VitaFileLock. The
 * three loads take the read lock, and insertAll, deleteAll and deleteByCompId take the write lock.
 * Each method follows the same order: try to lock with the timeout value 10000, report and throw
 * if that fails, call the delegate, turn any Exception into a new UriTableAccessException, and
 * unlock in finally. Within a method, one tag string is passed to the lock, the error tracker and
 * the unlock.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseExceptionHandler;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.util.List;

/**
 * Guards every call of the delegate with a read or write lock and turns
 * lock timeouts and delegate failures into {@link UriTableAccessException}.
 */
public class LockedUriDao implements UriDao {
    /**
     * The wrapped DAO that does the real table work; it is called only while the lock is held.
     */
    private final UriDao delegate;
    /**
     * Shared between reads and writes, so a write waits for readers and readers wait for a writer.
     */
    private final VitaFileLock lock;

    public LockedUriDao(UriDao delegate, VitaFileLock lock) {
        this.delegate = delegate;
        this.lock = lock;
    }

    @Override
    public List<UriInfo> load(String uri) throws UriTableAccessException {
        // The throw sits before the try, so the finally never unlocks a read lock that was not
        // taken.
        if (!lock.tryLockReadTimeout("Uri#load", 10000L)) {
            VitaContext.getModuleProvider().getErrorTracker().fileLock(41, "Uri#load");
            throw new UriTableAccessException();
        }
        try {
            return delegate.load(uri);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriTableAccessException();
        } finally {
            // Runs on success and on failure, so a thrown delegate error never leaves the read
            // lock held.
            lock.unlockRead("Uri#load");
        }
    }

    @Override
    public List<UriInfo> loadAll() throws UriTableAccessException {
        if (!lock.tryLockReadTimeout("Uri#loadAll", 10000L)) {
            VitaContext.getModuleProvider().getErrorTracker().fileLock(41, "Uri#loadAll");
            throw new UriTableAccessException();
        }
        try {
            return delegate.loadAll();
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriTableAccessException();
        } finally {
            lock.unlockRead("Uri#loadAll");
        }
    }

    @Override
    public List<UriInfo> loadByCompIds(List<String> compIds) throws UriTableAccessException {
        // The compIds list is passed through unchanged; any empty or null handling happens in the
        // delegate.
        if (!lock.tryLockReadTimeout("Uri#loadByCompIds", 10000L)) {
            VitaContext.getModuleProvider().getErrorTracker().fileLock(41, "Uri#loadByCompIds");
            throw new UriTableAccessException();
        }
        try {
            return delegate.loadByCompIds(compIds);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriTableAccessException();
        } finally {
            lock.unlockRead("Uri#loadByCompIds");
        }
    }

    @Override
    public void insertAll(List<UriInfo> uriInfos) throws UriTableAccessException {
        // The tag here is "Uri#insert", not the method name. The unlock below uses the same tag.
        if (!lock.tryLockWriteTimeout("Uri#insert", 10000L)) {
            VitaContext.getModuleProvider().getErrorTracker().fileLock(41, "Uri#insert");
            throw new UriTableAccessException();
        }
        try {
            delegate.insertAll(uriInfos);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriTableAccessException();
        } finally {
            // Releases the write lock even when the delegate throws, so later reads are not
            // blocked.
            lock.unlockWrite("Uri#insert");
        }
    }

    @Override
    public void deleteAll(List<UriInfo> uriInfos) throws UriTableAccessException {
        if (!lock.tryLockWriteTimeout("Uri#deleteAll", 10000L)) {
            VitaContext.getModuleProvider().getErrorTracker().fileLock(41, "Uri#deleteAll");
            throw new UriTableAccessException();
        }
        try {
            delegate.deleteAll(uriInfos);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriTableAccessException();
        } finally {
            lock.unlockWrite("Uri#deleteAll");
        }
    }

    @Override
    public void deleteByCompId(String compId) throws UriTableAccessException {
        // This write path uses the tag "Uri#delete" for the lock, the tracker and the unlock
        // alike.
        if (!lock.tryLockWriteTimeout("Uri#delete", 10000L)) {
            VitaContext.getModuleProvider().getErrorTracker().fileLock(41, "Uri#delete");
            throw new UriTableAccessException();
        }
        try {
            delegate.deleteByCompId(compId);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.reportException(e);
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            throw new UriTableAccessException();
        } finally {
            lock.unlockWrite("Uri#delete");
        }
    }
}
