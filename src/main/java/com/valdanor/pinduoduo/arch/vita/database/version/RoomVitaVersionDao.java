/*
 * Writes and reads VitaVersionInfo rows in a Room database with hand-written SQL and cursor
 * mapping. Both insert methods share one EntityInsertionAdapter, whose statement is compiled from
 * createQuery and filled by bind. Each insert call runs in its own transaction, so a batch is
 * written entirely or not at all. loadAll scans the whole table inside a transaction, while
 * getByCompId filters on comp_id without one. Both turn each cursor row into a new VitaVersionInfo
 * from the columns id, comp_id, version, time and operator.
 */
package com.valdanor.pinduoduo.arch.vita.database.version;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class RoomVitaVersionDao implements VitaVersionDao {
    private final RoomDatabase __db;
    /**
     * Built once per DAO and reused by both insert and insertAll.
     */
    private final EntityInsertionAdapter<VitaVersionInfo> __insertionAdapterOfVitaVersionInfo;

    public RoomVitaVersionDao(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfVitaVersionInfo = new EntityInsertionAdapter<VitaVersionInfo>(database) {
            public String createQuery() {
                // nullif(?, 0) writes NULL in place of an id of 0, while any other id, say 7, is
                // stored as given. OR REPLACE makes a row that clashes with an existing one on a
                // unique constraint replace it instead of failing.
                return "INSERT OR REPLACE INTO `VitaVersionInfo`(`id`,`comp_id`,`version`,`time`,`operator`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            // Bind indexes 1 to 5 follow the column order in createQuery. The nullable String
            // fields go through bindNull because bindString does not accept null.
            public void bind(SupportSQLiteStatement stmt, VitaVersionInfo value) {
                stmt.bindLong(1, value.id);
                if (value.compId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.compId);
                }

                if (value.version == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.version);
                }

                stmt.bindLong(4, value.time);
                if (value.operator == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.operator);
                }

            }
        };
    }

    @Override
    public void insertAll(List<VitaVersionInfo> versions) {
        this.__db.beginTransaction();

        try {
            // If any element fails, the exception skips setTransactionSuccessful, and
            // endTransaction in the finally block rolls back the rows already written in this
            // batch.
            this.__insertionAdapterOfVitaVersionInfo.insert(versions);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public void insert(VitaVersionInfo version) {
        this.__db.beginTransaction();

        try {
            this.__insertionAdapterOfVitaVersionInfo.insert(version);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public List<VitaVersionInfo> loadAll() {
        String _sql = "SELECT * FROM VitaVersionInfo";
        // Taken from Room's shared statement pool with no arguments, and handed back by release in
        // the inner finally.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.beginTransaction();

        List _result;
        try {
            Cursor _cursor = this.__db.query(_statement);

            try {
                // Column positions are looked up once before the loop. A missing column throws
                // here, before any row is read.
                int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
                int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
                int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                int _cursorIndexOfOperator = _cursor.getColumnIndexOrThrow("operator");
                // An empty table yields an empty list, never null.
                _result = new ArrayList(_cursor.getCount());

                while (_cursor.moveToNext()) {
                    long _item_id = _cursor.getLong(_cursorIndexOfId);
                    String _item_compId = _cursor.getString(_cursorIndexOfCompId);
                    String _item_version = _cursor.getString(_cursorIndexOfVersion);
                    long _item_time = _cursor.getLong(_cursorIndexOfTime);
                    String _item_operator = _cursor.getString(_cursorIndexOfOperator);
                    VitaVersionInfo _item = new VitaVersionInfo(_item_id, _item_compId, _item_version, _item_time, _item_operator);
                    _result.add(_item);
                }

                // Marked successful only after every row has been mapped, so a failure while
                // reading leaves the transaction unmarked.
                this.__db.setTransactionSuccessful();
            } finally {
                // The cursor is closed and the statement released before the outer finally ends
                // the transaction.
                _cursor.close();
                _statement.release();
            }
        } finally {
            this.__db.endTransaction();
        }

        return _result;
    }

    @Override
    public List<VitaVersionInfo> getByCompId(String compId) {
        // This uses =, so compId is matched exactly, including letter case. A null compId binds
        // NULL, which matches no rows.
        String _sql = "SELECT * From VitaVersionInfo where comp_id = ?";
        // One argument slot for the comp_id placeholder.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (compId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, compId);
        }

        // Unlike loadAll, this query runs without an explicit transaction.
        Cursor _cursor = this.__db.query(_statement);

        List _result;
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
            int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
            int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            int _cursorIndexOfOperator = _cursor.getColumnIndexOrThrow("operator");
            _result = new ArrayList(_cursor.getCount());

            while (_cursor.moveToNext()) {
                long _item_id = _cursor.getLong(_cursorIndexOfId);
                String _item_compId = _cursor.getString(_cursorIndexOfCompId);
                String _item_version = _cursor.getString(_cursorIndexOfVersion);
                long _item_time = _cursor.getLong(_cursorIndexOfTime);
                String _item_operator = _cursor.getString(_cursorIndexOfOperator);
                VitaVersionInfo _item = new VitaVersionInfo(_item_id, _item_compId, _item_version, _item_time, _item_operator);
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }
}
