/*
 * Defines the Room database for URI, access and version records and hands out DAO wrappers that
 * each pair a raw DAO from a subclass with one shared file lock. Each wrapper is built once,
 * lazily, under double-checked locking on a volatile field. The access and version wrappers first
 * call ensureOpen, which opens the SQLite file only while holding the lock's write side. Two
 * migrations carry the schema from version 2 to 3 and from 3 to 4.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.access.SafeVitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.LockedUriDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.SafeVitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class VitaDatabase extends RoomDatabase implements SafeDaoProvider {
  public static final String DATABASE_NAME = "vita-database";
  /**
   * Milliseconds ensureOpen waits for the write lock before it gives up and reports a failed
   * try-lock.
   */
  public static final long VITA_DATA_BASE_LOCK_TIMEOUT = 10000L;
  /**
   * One lock file backs every wrapper built by this instance, and getLock returns this same
   * object.
   */
  private final VitaFileLock lock = VitaFileLock
      .getInstance(new File(VitaContext.getLockFileDir(), "vita_database.vlock"));
  private volatile UriDao safelyUriDao;
  private volatile VitaAccessDao safelyVitaAccessDao;
  private volatile VitaVersionDao safelyVitaVersionDao;

  /**
   * Adds length, with existing rows set to -1 because the column is NOT NULL, and a nullable md5
   * column to UriInfo.
   */
  public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      database.execSQL("ALTER TABLE UriInfo ADD COLUMN length INTEGER NOT NULL DEFAULT -1");
      database.execSQL("ALTER TABLE UriInfo ADD COLUMN md5 TEXT");
    }
  };

  /**
   * Creates the two tables that schema 4 adds; IF NOT EXISTS keeps a rerun from failing when a
   * table is already there.
   */
  public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      database.execSQL("CREATE TABLE IF NOT EXISTS `VitaAccessInfo` ("
          + "`comp_id` TEXT NOT NULL, "
          + "`version` TEXT NOT NULL, "
          + "`access_count` INTEGER NOT NULL, "
          + "`access_history` TEXT NOT NULL, "
          + "PRIMARY KEY(`comp_id`, `version`))");
      database.execSQL("CREATE TABLE IF NOT EXISTS `VitaVersionInfo` ("
          + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
          + "`comp_id` TEXT NOT NULL, "
          + "`version` TEXT NOT NULL, "
          + "`time` INTEGER NOT NULL, "
          + "`operator` TEXT NOT NULL)");
    }
  };

  @Override
  public UriDao safelyUriDao() {
    if (safelyUriDao == null) {
      synchronized (LockedUriDao.class) {
        if (safelyUriDao == null) {
          safelyUriDao = new LockedUriDao(uriDao(), lock);
        }
      }
    }
    return safelyUriDao;
  }

  @Override
  public VitaAccessDao safelyAccessDao() {
    if (safelyVitaAccessDao == null) {
      synchronized (VitaAccessDao.class) {
        if (safelyVitaAccessDao == null) {
          // Tries to open the file under the lock before building the wrapper; a failed open is
          // only reported, so the wrapper is still created.
          ensureOpen();
          safelyVitaAccessDao = new SafeVitaAccessDao(accessDao(), lock);
        }
      }
    }
    return safelyVitaAccessDao;
  }

  @Override
  public VitaVersionDao safelyVersionDao() {
    if (safelyVitaVersionDao == null) {
      synchronized (VitaVersionDao.class) {
        if (safelyVitaVersionDao == null) {
          ensureOpen();
          safelyVitaVersionDao = new SafeVitaVersionDao(versionDao(), lock);
        }
      }
    }
    return safelyVitaVersionDao;
  }

  protected abstract UriDao uriDao();

  protected abstract VitaAccessDao accessDao();

  protected abstract VitaVersionDao versionDao();

  public VitaFileLock getLock() {
    return lock;
  }

  /**
   * Synchronized, so concurrent callers open at most once, and it returns at once when already
   * open. Otherwise it waits for the write lock and forces the open with getWritableDatabase,
   * which runs creation or migrations. It releases the lock in finally even when opening throws.
   * An open failure goes to VitaDatabaseExceptionHandler and to the error reporter, with the
   * exception class and message as tags. A lock timeout is reported alone, and the database stays
   * closed.
   */
  public synchronized void ensureOpen() {
    if (isOpen()) {
      return;
    }

    // The database is opened only while holding the file lock.
    boolean result = lock
        .tryLockWriteTimeout("VitaDatabase#ensureOpen", VITA_DATA_BASE_LOCK_TIMEOUT);
    if (result) {
      try {
        getOpenHelper().getWritableDatabase();
      } catch (Exception e) {
        VitaDatabaseExceptionHandler.reportException(e);
        Map<String, String> customTags = new HashMap<>();
        SafeCollections.put(customTags, "exception", e.getClass().getName());
        SafeCollections.put(customTags, "message", SafeCollections.getMessage(e));
        VitaContext.getErrorReporter().onUnexpected("vitaDatabaseOpenException", customTags);
        VitaContext.getErrorReporter().onCaughtThrowable(e);
      } finally {
        lock.unlockWrite("VitaDatabase#ensureOpen");
      }
    } else {
      VitaContext.getErrorReporter().onUnexpected("vitaDatabaseOpenTryLockFailed");
    }
  }
}
