/*
 * Runs the UriInfo table's SQL through Room. The constructor builds an insertion adapter, a
 * deletion adapter and one shared DELETE statement, and the three write methods use them inside
 * transactions. The three loads each acquire a RoomSQLiteQuery, bind their arguments and map every
 * cursor row column by column into a new UriInfo. They close the cursor and release the query in
 * finally. A write commits only if setTransactionSuccessful is reached, so an exception rolls the
 * whole batch back.
 */
package com.valdanor.pinduoduo.arch.vita.database.uri;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UriDaoImpl implements UriDao {
  /**
   * The database that all adapters and statements are built on. Every transaction and query in
   * this class goes through it.
   */
  private final RoomDatabase __db;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUriInfo;

  private final EntityInsertionAdapter __insertionAdapterOfUriInfo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByCompId;

  public UriDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a row that clashes with an existing row on a unique constraint
    // replaces that row instead of failing the batch.
    this.__insertionAdapterOfUriInfo = new EntityInsertionAdapter<UriInfo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `UriInfo`(`uri`,`comp_id`,`version`,`relative_path`,`absolute_path`,`length`,`md5`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UriInfo value) {
        if (value.uri == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uri);
        }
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
        if (value.relativePath == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.relativePath);
        }
        if (value.absolutePath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.absolutePath);
        }
        // length is a primitive long, so it is bound directly and can never be NULL.
        stmt.bindLong(6, value.length);
        if (value.md5 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.md5);
        }
      }
    };
    this.__deletionAdapterOfUriInfo = new EntityDeletionOrUpdateAdapter<UriInfo>(__db) {
      @Override
      public String createQuery() {
        // The row is matched on uri, comp_id and version. In SQL, "= NULL" is never true, so an
        // entity with any of these three fields null deletes nothing.
        return "DELETE FROM `UriInfo` WHERE `uri` = ? AND `comp_id` = ? AND `version` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UriInfo value) {
        if (value.uri == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uri);
        }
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
      }
    };
    // A single prepared statement that is reused; acquire and release in deleteByCompId hand it
    // out and return it.
    this.__preparedStmtOfDeleteByCompId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This uses =, so only the rows of exactly this compId, including letter case, go. A null
        // compId matches nothing.
        final String _query = "DELETE FROM UriInfo WHERE comp_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<UriInfo> uriInfos) {
    __db.beginTransaction();
    try {
      // Inserts every element inside one transaction. If one insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back the earlier inserts too.
      __insertionAdapterOfUriInfo.insert(uriInfos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(List<UriInfo> uriInfos) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per element, all inside the same transaction.
      __deletionAdapterOfUriInfo.handleMultiple(uriInfos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByCompId(String compId) {
    // The statement is acquired before the transaction begins. It is released only after
    // endTransaction, so it is returned to the pool on every path.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCompId.acquire();
    __db.beginTransaction();
    try {
      if (compId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, compId);
      }
      // The count of deleted rows returned here is discarded. Deleting zero rows is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByCompId.release(_stmt);
    }
  }

  @Override
  public List<UriInfo> load(String uri) {
    // The uri is matched with LIKE, not "=": "%" and "_" in it act as wildcards, and SQLite
    // compares ASCII letters case-insensitively by default. A null uri yields an empty list.
    final String _sql = "SELECT * FROM UriInfo WHERE uri LIKE ?";
    // The 1 is the argument count. release in the finally returns the query object for reuse.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (uri == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uri);
    }
    // This read runs without an explicit transaction, unlike loadAll.
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws if a column is missing from the result, so a schema without
      // one of these seven columns fails here, before any row is read.
      final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
      final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfRelativePath = _cursor.getColumnIndexOrThrow("relative_path");
      final int _cursorIndexOfAbsolutePath = _cursor.getColumnIndexOrThrow("absolute_path");
      final int _cursorIndexOfLength = _cursor.getColumnIndexOrThrow("length");
      final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
      // The list is sized to the row count up front, so it does not regrow while rows are added.
      final List<UriInfo> _result = new ArrayList<UriInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UriInfo _item;
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final String _tmpCompId;
        _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final String _tmpRelativePath;
        _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath);
        final String _tmpAbsolutePath;
        _tmpAbsolutePath = _cursor.getString(_cursorIndexOfAbsolutePath);
        final long _tmpLength;
        _tmpLength = _cursor.getLong(_cursorIndexOfLength);
        final String _tmpMd5;
        _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        _item = new UriInfo(_tmpUri,_tmpCompId,_tmpVersion,_tmpRelativePath,_tmpAbsolutePath,_tmpLength,_tmpMd5);
        _result.add(_item);
      }
      // Zero matching rows give an empty list, never null.
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UriInfo> loadAll() {
    final String _sql = "SELECT * FROM UriInfo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Unlike load and loadByCompIds, this read runs inside a transaction. It is marked successful
    // only after every row has been mapped.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
        final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
        final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
        final int _cursorIndexOfRelativePath = _cursor.getColumnIndexOrThrow("relative_path");
        final int _cursorIndexOfAbsolutePath = _cursor.getColumnIndexOrThrow("absolute_path");
        final int _cursorIndexOfLength = _cursor.getColumnIndexOrThrow("length");
        final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
        final List<UriInfo> _result = new ArrayList<UriInfo>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final UriInfo _item;
          final String _tmpUri;
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
          final String _tmpCompId;
          _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
          final String _tmpVersion;
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
          final String _tmpRelativePath;
          _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath);
          final String _tmpAbsolutePath;
          _tmpAbsolutePath = _cursor.getString(_cursorIndexOfAbsolutePath);
          final long _tmpLength;
          _tmpLength = _cursor.getLong(_cursorIndexOfLength);
          final String _tmpMd5;
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
          _item = new UriInfo(_tmpUri,_tmpCompId,_tmpVersion,_tmpRelativePath,_tmpAbsolutePath,_tmpLength,_tmpMd5);
          _result.add(_item);
        }
        // Marking success before returning lets endTransaction in the outer finally commit. A
        // throw during mapping skips this, and the transaction ends without success.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<UriInfo> loadByCompIds(List<String> compIds) {
    // Builds the IN list with one placeholder per id. For example, ["a","b"] gives "SELECT * FROM
    // UriInfo WHERE comp_id IN (?,?)", with "a" bound at index 1 and "b" at index 2.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM UriInfo WHERE comp_id IN (");
    // The size comes from SafeCollections. It sets both the placeholder count and the argument
    // count, so the two always agree.
    final int _inputSize = SafeCollections.size(compIds);
    // With a size of 0, no placeholders are appended and the SQL ends in "IN ()". SQLite accepts
    // that empty list and matches no rows.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The 0 counts the fixed parameters outside the IN list, of which this query has none.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    Iterator _iterator = SafeCollections.iterator(compIds);
    // SQLite argument indexes start at 1, so the first id binds at 1 and each later id at the next
    // index.
    int _argIndex = 1;
    while (_iterator.hasNext()) {
      String _item = (String) _iterator.next();
      // A null id is bound as NULL. "comp_id IN (NULL)" is never true, so it matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Rows come back in whatever order SQLite returns them, not in the order of compIds. An id
    // that appears twice in the list does not repeat its rows.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
      final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfRelativePath = _cursor.getColumnIndexOrThrow("relative_path");
      final int _cursorIndexOfAbsolutePath = _cursor.getColumnIndexOrThrow("absolute_path");
      final int _cursorIndexOfLength = _cursor.getColumnIndexOrThrow("length");
      final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
      final List<UriInfo> _result = new ArrayList<UriInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UriInfo _item_1;
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final String _tmpCompId;
        _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final String _tmpRelativePath;
        _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath);
        final String _tmpAbsolutePath;
        _tmpAbsolutePath = _cursor.getString(_cursorIndexOfAbsolutePath);
        final long _tmpLength;
        _tmpLength = _cursor.getLong(_cursorIndexOfLength);
        final String _tmpMd5;
        _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        _item_1 = new UriInfo(_tmpUri,_tmpCompId,_tmpVersion,_tmpRelativePath,_tmpAbsolutePath,_tmpLength,_tmpMd5);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
