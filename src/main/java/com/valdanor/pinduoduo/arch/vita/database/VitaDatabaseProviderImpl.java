/*
 * Holds one lazily built VitaDatabase and routes opening and DAO requests to it. For a corruption
 * exception, when the config value vita_database_delete_when_corrupt is "true", it closes the
 * instance, clears the field and deletes the database file. The next call to getDatabase then
 * builds a fresh instance with fresh wrappers.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import android.arch.persistence.room.Room;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

public class VitaDatabaseProviderImpl implements VitaDatabaseProvider {
  private volatile VitaDatabase database;

  private static final String TAG = "Vita.VitaDatabaseProviderImpl";

  /**
   * Double-checked creation on the VitaDatabase class monitor, the same monitor handleException
   * holds while it clears the field, so building and teardown don't interleave. The field is read
   * into a local once on the fast path.
   */
  private VitaDatabase getDatabase() {
    VitaDatabase database = this.database;
    if (database == null) {
      synchronized (VitaDatabase.class) {
        if (this.database == null) {
          // Allows queries on the main thread and registers the 2→3 and 3→4 migrations; a version
          // gap with no migration path drops and recreates the tables instead of failing.
          this.database = Room
              .databaseBuilder(VitaContext.getVitaProvider().getApplication(), VitaDatabase.class,
                  VitaDatabase.DATABASE_NAME)
              .allowMainThreadQueries()
              .fallbackToDestructiveMigration()
              .addMigrations(VitaDatabase.MIGRATION_2_3)
              .addMigrations(VitaDatabase.MIGRATION_3_4)
              .build();
        }
        database = this.database;
      }
    }
    return database;
  }


  @Override
  public void ensureOpen() {
    getDatabase().ensureOpen();
  }

  @Override
  public VitaAccessDao safelyAccessDao() {
    return getDatabase().safelyAccessDao();
  }

  @Override
  public VitaVersionDao safelyVersionDao() {
    return getDatabase().safelyVersionDao();
  }

  @Override
  public UriDao safelyUriDao() {
    return getDatabase().safelyUriDao();
  }

  @Override
  public void handleException(Exception exception) {
    Logger2.info(TAG, "handleException begin, exception: %s", exception.getClass().getName());
    // Only corruption is acted on; any other exception is logged here and nothing more.
    if (exception instanceof SQLiteDatabaseCorruptException) {
      if (TextUtils.equals("true", VitaContext.getConfigCenter()
          .getExpValue("vita_database_delete_when_corrupt", "false"))) {
        synchronized (VitaDatabase.class) {
          VitaDatabase old = database;
          if (old != null) {
            old.close();
          }
          database = null;
          boolean hasDeleted = VitaContext.getApplication()
              .deleteDatabase(VitaDatabase.DATABASE_NAME);
          Logger2.info(TAG, "handleException finish, exception: %s, has deleted: %s", exception.getClass().getName(), hasDeleted);
          VitaContext.getModuleProvider().getErrorTracker()
              .report(null, 40, String.valueOf(hasDeleted), null);
        }
      }
    }
  }
}
