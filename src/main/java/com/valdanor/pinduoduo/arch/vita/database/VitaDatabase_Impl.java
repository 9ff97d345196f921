/*
 * Concrete Room database. It builds the SQLite open helper that creates, validates and opens the
 * three tables at schema version 4, sets up invalidation tracking, wipes all rows on request and
 * lazily creates one instance of each raw DAO. RoomOpenHelper calls the delegate: createAllTables
 * for a new file, validateMigration after migrations run, and onOpen on every open. The DAO
 * factories feed VitaDatabase, which wraps each DAO together with the shared file lock.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.database.access.RoomVitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDaoImpl;
import com.valdanor.pinduoduo.arch.vita.database.version.RoomVitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;

import java.util.HashMap;
import java.util.HashSet;

public class VitaDatabase_Impl extends VitaDatabase {
  private volatile UriDao uriDaoInstance;
  private volatile VitaAccessDao accessDaoInstance;
  private volatile VitaVersionDao versionDaoInstance;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 4 is the schema version and matches MIGRATION_3_4's end version. The two strings passed
    // below are the identity hashes RoomOpenHelper checks against room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each CREATE must match what validateMigration expects exactly, including the key order
        // uri, comp_id, version (positions 1 to 3).
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UriInfo` (`uri` TEXT NOT NULL, `comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `relative_path` TEXT, `absolute_path` TEXT, `length` INTEGER NOT NULL, `md5` TEXT, PRIMARY KEY(`uri`, `comp_id`, `version`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VitaAccessInfo` (`comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `access_count` INTEGER NOT NULL, `access_history` TEXT NOT NULL, PRIMARY KEY(`comp_id`, `version`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VitaVersionInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `time` INTEGER NOT NULL, `operator` TEXT NOT NULL)");
        // The INSERT stores the same identity hash that is passed to RoomOpenHelper, so a file
        // created here passes the identity check on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"17f1d6df84885437a313558b4b20e39f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Leaves room_master_table in place. In a destructive reset this runs before
        // createAllTables, whose INSERT OR REPLACE rewrites the stored hash.
        _db.execSQL("DROP TABLE IF EXISTS `UriInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `VitaAccessInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `VitaVersionInfo`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were added to the builder, hence the check before
        // the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = SafeCollections.size(mCallbacks); _i < _size; _i += 1) {
            SafeCollections.get(mCallbacks, _i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the handle and starts invalidation tracking before the callbacks run, so a
        // callback that queries already has tracking in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = SafeCollections.size(mCallbacks); _i < _size; _i += 1) {
            SafeCollections.get(mCallbacks, _i).onOpen(_db);
          }
        }
      }

      // For each table this builds the expected columns: name, type, NOT NULL, and primary key
      // position, where 0 means not in the key. It reads the real schema with TableInfo.read and
      // throws IllegalStateException with both schemas on any difference. For example, if
      // MIGRATION_2_3 had added length without NOT NULL, the UriInfo check would fail and the open
      // would abort.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsUriInfo = new HashMap<String, TableInfo.Column>(7);
        SafeCollections.put(_columnsUriInfo, "uri", new TableInfo.Column("uri", "TEXT", true, 1));
        SafeCollections.put(_columnsUriInfo, "comp_id", new TableInfo.Column("comp_id", "TEXT", true, 2));
        SafeCollections.put(_columnsUriInfo, "version", new TableInfo.Column("version", "TEXT", true, 3));
        SafeCollections.put(_columnsUriInfo, "relative_path", new TableInfo.Column("relative_path", "TEXT", false, 0));
        SafeCollections.put(_columnsUriInfo, "absolute_path", new TableInfo.Column("absolute_path", "TEXT", false, 0));
        // Because length is NOT NULL, MIGRATION_2_3 has to give the added column a default.
        SafeCollections.put(_columnsUriInfo, "length", new TableInfo.Column("length", "INTEGER", true, 0));
        SafeCollections.put(_columnsUriInfo, "md5", new TableInfo.Column("md5", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUriInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUriInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUriInfo = new TableInfo("UriInfo", _columnsUriInfo, _foreignKeysUriInfo, _indicesUriInfo);
        final TableInfo _existingUriInfo = TableInfo.read(_db, "UriInfo");
        if (!_infoUriInfo.equals(_existingUriInfo)) {
          throw new IllegalStateException("Migration didn't properly handle UriInfo(com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo).\n"
              + " Expected:\n" + _infoUriInfo + "\n"
              + " Found:\n" + _existingUriInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsVitaAccessInfo = new HashMap<String, TableInfo.Column>(4);
        SafeCollections.put(_columnsVitaAccessInfo, "comp_id", new TableInfo.Column("comp_id", "TEXT", true, 1));
        SafeCollections.put(_columnsVitaAccessInfo, "version", new TableInfo.Column("version", "TEXT", true, 2));
        SafeCollections.put(_columnsVitaAccessInfo, "access_count", new TableInfo.Column("access_count", "INTEGER", true, 0));
        SafeCollections.put(_columnsVitaAccessInfo, "access_history", new TableInfo.Column("access_history", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVitaAccessInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVitaAccessInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVitaAccessInfo = new TableInfo("VitaAccessInfo", _columnsVitaAccessInfo, _foreignKeysVitaAccessInfo, _indicesVitaAccessInfo);
        final TableInfo _existingVitaAccessInfo = TableInfo.read(_db, "VitaAccessInfo");
        if (!_infoVitaAccessInfo.equals(_existingVitaAccessInfo)) {
          throw new IllegalStateException("Migration didn't properly handle VitaAccessInfo(com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessInfo).\n"
                  + " Expected:\n" + _infoVitaAccessInfo + "\n"
                  + " Found:\n" + _existingVitaAccessInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsVitaVersionInfo = new HashMap<String, TableInfo.Column>(5);
        // Here id alone is the key (position 1); unlike in VitaAccessInfo, comp_id and version are
        // plain columns.
        SafeCollections.put(_columnsVitaVersionInfo, "id", new TableInfo.Column("id", "INTEGER", true, 1));
        SafeCollections.put(_columnsVitaVersionInfo, "comp_id", new TableInfo.Column("comp_id", "TEXT", true, 0));
        SafeCollections.put(_columnsVitaVersionInfo, "version", new TableInfo.Column("version", "TEXT", true, 0));
        SafeCollections.put(_columnsVitaVersionInfo, "time", new TableInfo.Column("time", "INTEGER", true, 0));
        SafeCollections.put(_columnsVitaVersionInfo, "operator", new TableInfo.Column("operator", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVitaVersionInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVitaVersionInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVitaVersionInfo = new TableInfo("VitaVersionInfo", _columnsVitaVersionInfo, _foreignKeysVitaVersionInfo, _indicesVitaVersionInfo);
        final TableInfo _existingVitaVersionInfo = TableInfo.read(_db, "VitaVersionInfo");
        if (!_infoVitaVersionInfo.equals(_existingVitaVersionInfo)) {
          throw new IllegalStateException("Migration didn't properly handle VitaVersionInfo(com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionInfo).\n"
                  + " Expected:\n" + _infoVitaVersionInfo + "\n"
                  + " Found:\n" + _existingVitaVersionInfo);
        }
      }
    }, "17f1d6df84885437a313558b4b20e39f", "35487fb4bd08cdf78302b2059dd5c287");
    // Wraps the callback into the platform open helper for the configured file name, so opening
    // that helper drives creation, migration and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists all three tables, so writes to any of them reach observers.
    return new InvalidationTracker(this, "UriInfo", "VitaAccessInfo", "VitaVersionInfo");
  }

  /**
   * Must run off the main thread. It deletes every row of the three tables in one transaction.
   * After the transaction ends, it checkpoints the WAL fully and, if no outer transaction is still
   * open, runs VACUUM to shrink the file, since VACUUM cannot run inside a transaction.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `UriInfo`");
      _db.execSQL("DELETE FROM `VitaAccessInfo`");
      _db.execSQL("DELETE FROM `VitaVersionInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked creation on this instance's monitor, so each database object holds one DAO; a
   * database rebuilt after deletion gets new ones.
   */
  @Override
  protected UriDao uriDao() {
    if (uriDaoInstance != null) {
      return uriDaoInstance;
    }

    synchronized (this) {
      if (uriDaoInstance == null) {
        uriDaoInstance = new UriDaoImpl(this);
      }

      return uriDaoInstance;
    }
  }

  @Override
  protected VitaAccessDao accessDao() {
    if (accessDaoInstance != null) {
      return accessDaoInstance;
    }

    synchronized (this) {
      if (accessDaoInstance == null) {
        accessDaoInstance = new RoomVitaAccessDao(this);
      }

      return accessDaoInstance;
    }
  }

  @Override
  protected VitaVersionDao versionDao() {
    if (versionDaoInstance != null) {
      return versionDaoInstance;
    }

    synchronized (this) {
      if (versionDaoInstance == null) {
        versionDaoInstance = new RoomVitaVersionDao(this);
      }

      return versionDaoInstance;
    }
  }
}
