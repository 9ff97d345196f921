/*
 * Stores and reads per-component access records in a SQLite table through Room, one row per record
 * holding compId, version, access count and access history. Writes use an INSERT OR REPLACE
 * adapter that turns each record's history list into a JSON string with the shared converter, and
 * reads turn each row back with the same converter. Each query takes a pooled RoomSQLiteQuery,
 * binds its arguments by position, walks the cursor, and releases the cursor and query in a
 * finally block. insert, insertAll, updateAll and loadAll run inside a database transaction, while
 * the two key lookups run without one.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.valdanor.pinduoduo.arch.vita.component.ComponentKey;
import com.valdanor.pinduoduo.arch.vita.database.StringListConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RoomVitaAccessDao implements VitaAccessDao {

    private final RoomDatabase database;
    /**
     * Shared by writes and reads, so the history column is written and parsed in the same JSON
     * format.
     */
    private final StringListConverter converter;
    /**
     * Built once in the constructor and reused by insert and insertAll for the prepared statement.
     */
    private final EntityInsertionAdapter insertAdapter;


    public RoomVitaAccessDao(RoomDatabase database) {
        this.converter = new StringListConverter();
        this.database = database;
        // The anonymous adapter reads converter from the enclosing instance, which is assigned
        // above, so bind never sees it unset.
        this.insertAdapter = new EntityInsertionAdapter<VitaAccessInfo>(database) {
            @Override
            public String createQuery() {
                // If a row conflicts with a uniqueness constraint of the table, SQLite deletes the
                // old row and inserts this one, so rewriting a record overwrites its count and
                // history instead of failing.
                return "INSERT OR REPLACE INTO `VitaAccessInfo`(`comp_id`,`version`,`access_count`,`access_history`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VitaAccessInfo value) {
                bindFields(stmt, value);
            }

            // Bind positions 1 to 4 follow the column order in createQuery, and null strings are
            // bound explicitly as SQL NULL.
            public void bindFields(SupportSQLiteStatement stmt, VitaAccessInfo value) {
                if (value.compId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.compId);
                }
                if (value.version == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.version);
                }
                // accessCount is a primitive long, so it is always bound as a number and never as
                // NULL.
                stmt.bindLong(3, value.accessCount);
                String _tmp;
                _tmp = converter.toJson(value.accessHistory);
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }

            }
        };
    }

    @Override
    public void insert(VitaAccessInfo vitaAccessInfo) {
        // The write commits only if setTransactionSuccessful is reached; an exception from insert
        // skips it, and endTransaction then rolls back.
        database.beginTransaction();
        try {
            insertAdapter.insert(vitaAccessInfo);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertAll(List<VitaAccessInfo> vitaAccessInfos) {
        database.beginTransaction();
        try {
            // The whole list goes in one transaction, so either every row is written or none is.
            insertAdapter.insert(vitaAccessInfos);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateAll(Set<ComponentKey> accessComponents) {
        database.beginTransaction();
        try {
            // Runs the interface default, whose lookups and final insertAll go through this
            // object; insertAll's transaction nests inside this one, so nothing commits until this
            // outer transaction ends successfully, and a failure on any key rolls back the whole
            // batch.
            VitaAccessDao.super.updateAll(accessComponents);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<VitaAccessInfo> loadAll() {
        final String _sql = "SELECT * FROM VitaAccessInfo";
        // The second argument is the number of bind arguments, zero here; release in the finally
        // returns the query to Room's pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The cursor walk runs inside a transaction that is marked successful just before
        // returning; if mapping throws, it ends unmarked, which undoes nothing because only reads
        // happen.
        database.beginTransaction();
        try {
            final Cursor _cursor = database.query(_statement);
            try {
                // Indexes are resolved once by name before the loop; getColumnIndexOrThrow throws
                // if a column is missing.
                final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
                final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
                final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
                final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
                // Sized from the row count; an empty table gives an empty list, never null.
                final List<VitaAccessInfo> _result = new ArrayList<VitaAccessInfo>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final String _item;
                    _item = _cursor.getString(_cursorIndexOfCompId);
                    final String _item_1;
                    _item_1 = _cursor.getString(_cursorIndexOfVersion);
                    final long _item_2;
                    _item_2 = _cursor.getLong(_cursorIndexOfAccessCount);
                    final List<String> _item_3;
                    final String _tmp;
                    _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
                    // A NULL access_history column reaches the converter as a null string, and its
                    // result is passed to the record unchanged.
                    _item_3 = converter.fromJson(_tmp);
                    final VitaAccessInfo _item_4 = new VitaAccessInfo(_item, _item_1, _item_2, _item_3);
                    _result.add(_item_4);
                }
                database.setTransactionSuccessful();
                return _result;
            } finally {
                // Cursor and query are released before the outer finally ends the transaction,
                // including when row mapping throws.
                _cursor.close();
                _statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<VitaAccessInfo> getByCompId(String vitaCompId) {
        // This uses =, so vitaCompId is matched exactly, including letter case. A null argument
        // matches no rows.
        final String _sql = "SELECT * From VitaAccessInfo where comp_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (vitaCompId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, vitaCompId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
            final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
            final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
            final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
            final List<VitaAccessInfo> _result = new ArrayList<VitaAccessInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                _item = _cursor.getString(_cursorIndexOfCompId);
                final String _item_1;
                _item_1 = _cursor.getString(_cursorIndexOfVersion);
                final long _item_2;
                _item_2 = _cursor.getLong(_cursorIndexOfAccessCount);
                final List<String> _item_3;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
                _item_3 = converter.fromJson(_tmp);
                final VitaAccessInfo _item_4 = new VitaAccessInfo(_item, _item_1, _item_2, _item_3);
                _result.add(_item_4);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public VitaAccessInfo getByCompIdVersion(String vitaCompId, String version) {
        // In SQL a comparison with NULL is never true, so a null compId or version finds no row
        // and the method returns null.
        final String _sql = "SELECT * From VitaAccessInfo where comp_id = ? AND version = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (vitaCompId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, vitaCompId);
        }
        if (version == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, version);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
            final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
            final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
            final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
            final VitaAccessInfo _result;
            // Both key columns are matched exactly, so at most one row is found.
            if (_cursor.moveToFirst()) {
                final String _tmpCompId;
                _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
                final String _tmpVersion;
                _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
                final long _tmpAccessCount;
                _tmpAccessCount = _cursor.getLong(_cursorIndexOfAccessCount);
                final List<String> _tmpAccessHistory;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
                _tmpAccessHistory = converter.fromJson(_tmp);
                _result = new VitaAccessInfo(_tmpCompId, _tmpVersion, _tmpAccessCount, _tmpAccessHistory);
            } else {
                // No stored row for the pair gives null, which updateAll treats as a first access.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
