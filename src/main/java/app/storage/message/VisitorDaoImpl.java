/*
 * Room data access for the Visitor table. insert, update and both deletes are suspend calls that
 * run through CoroutinesRoom.execute inside an explicit transaction. getById runs a cancellable
 * one-shot query. getAll returns a Flow that re-runs its query whenever Room reports a write to
 * Visitor. The constructor builds the insert and update adapters and the two shared delete
 * statements once, and every call reuses them. Rows are mapped back to Visitor by column name,
 * with id set after construction.
 */
package app.storage.message;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class VisitorDaoImpl implements VisitorDao {
    /**
     * Every adapter and shared statement is bound to this database, and it supplies the
     * transactions the write methods open.
     */
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<Visitor> __insertionAdapterOfVisitor;
    public final EntityDeletionOrUpdateAdapter<Visitor> __updateAdapterOfVisitor;
    public final SharedSQLiteStatement __preparedStmtOfDeleteById;
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public VisitorDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // nullif(?, 0) binds SQL NULL in place of an id of 0. A Visitor still holding the default
        // id is inserted with a NULL id, while any other id is inserted as given. OR ABORT makes a
        // constraint conflict fail the statement with an exception.
        this.__insertionAdapterOfVisitor = new EntityInsertionAdapter<Visitor>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `Visitor` (`address`,`date`,`type`,`name`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Visitor value) {
                // Each string binds as NULL when the field is null. The constructor rejects nulls,
                // but the public fields can be reassigned later.
                if (value.address == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.address);
                }
                if (value.date == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.date);
                }
                // Parameter indexes 1 to 5 follow the column list in the query, with the id last.
                stmt.bindLong(3, value.type);
                if (value.name == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.name);
                }
                stmt.bindLong(5, value.id);
            }
        };
        // The id is bound twice, once to set the column and once in the WHERE clause. The row
        // keyed by the model's id is rewritten in place, and an id that matches no row changes
        // nothing and throws nothing.
        this.__updateAdapterOfVisitor = new EntityDeletionOrUpdateAdapter<Visitor>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Visitor` SET `address` = ?,`date` = ?,`type` = ?,`name` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Visitor value) {
                if (value.address == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.address);
                }
                if (value.date == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.date);
                }
                stmt.bindLong(3, value.type);
                if (value.name == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.name);
                }
                stmt.bindLong(5, value.id);
                stmt.bindLong(6, value.id);
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Visitor WHERE id=?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Visitor";
                return _query;
            }
        };
    }

    /**
     * Runs through CoroutinesRoom.execute with its transaction flag set. The explicit begin and
     * end make the insert either commit fully or roll back when it throws.
     */
    @Override
    public Object insert(final Visitor model, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfVisitor.insert(model);
                    // Reached only if insert did not throw; without this mark, endTransaction
                    // would roll the insert back.
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // Always runs, and commits when the transaction was marked successful or rolls
                    // back otherwise.
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Same transaction pattern as insert. handle binds the model and runs the UPDATE, and a model
     * with an unknown id leaves the table unchanged.
     */
    @Override
    public Object update(final Visitor model, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __updateAdapterOfVisitor.handle(model);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteById(final int id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // acquire hands out the cached statement when it is free and a new one otherwise.
                // The release in finally returns it even when the delete throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
                int _argIndex = 1;
                // Deleting an id that has no row deletes nothing and raises no error.
                _stmt.bindLong(_argIndex, id);
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteById.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Flow<List<Visitor>> getAll() {
        // The query is acquired once with no arguments and shared by every re-run of the Flow.
        final String _sql = "SELECT * FROM Visitor ORDER BY id DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The Flow observes the Visitor table and is not wrapped in a transaction. The callable
        // runs when the Flow is collected and again after each write to Visitor, emitting a fresh
        // list each time.
        return CoroutinesRoom.createFlow(__db, false, new String[]{"Visitor"}, new Callable<List<Visitor>>() {
            @Override
            public List<Visitor> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name on every run. getColumnIndexOrThrow
                    // throws if the result lacks one of these columns.
                    final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    // Sized to the row count, so an empty table yields an empty list and never
                    // null.
                    final List<Visitor> _result = new ArrayList<Visitor>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Visitor _item;
                        final String _tmpAddress;
                        if (_cursor.isNull(_cursorIndexOfAddress)) {
                            _tmpAddress = null;
                        } else {
                            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                        }
                        final String _tmpDate;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmpDate = null;
                        } else {
                            _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        }
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        // The constructor rejects null strings, so every row needs a non-null
                        // address, date and name for the read to succeed.
                        _item = new Visitor(_tmpAddress,_tmpDate,_tmpType,_tmpName);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        // id is set after construction because the constructor takes no id.
                        _item.id = _tmpId;
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Releases the shared query only when this callable is finalized, because every re-run
            // of the Flow binds the same statement.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Object getById(final int id, Continuation<? super Visitor> continuation) {
        // The query is acquired with one argument slot, and the id is bound to it before the
        // callable runs.
        final String _sql = "SELECT * FROM Visitor WHERE id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // The signal lets Room abort the running query if the calling coroutine is cancelled.
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Visitor>() {
            @Override
            public Visitor call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final Visitor _result;
                    // Only the first row is read. When no row matches, the result is null, so
                    // callers must handle a null Visitor.
                    if(_cursor.moveToFirst()) {
                        final Visitor _item_1;
                        final String _tmpAddress_1;
                        if (_cursor.isNull(_cursorIndexOfAddress)) {
                            _tmpAddress_1 = null;
                        } else {
                            _tmpAddress_1 = _cursor.getString(_cursorIndexOfAddress);
                        }
                        final String _tmpDate_1;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmpDate_1 = null;
                        } else {
                            _tmpDate_1 = _cursor.getString(_cursorIndexOfDate);
                        }
                        final int _tmpType_1;
                        _tmpType_1 = _cursor.getInt(_cursorIndexOfType);
                        final String _tmpName_1;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName_1 = null;
                        } else {
                            _tmpName_1 = _cursor.getString(_cursorIndexOfName);
                        }
                        _item_1 = new Visitor(_tmpAddress_1,_tmpDate_1,_tmpType_1,_tmpName_1);
                        final int _tmpId_1;
                        _tmpId_1 = _cursor.getInt(_cursorIndexOfId);
                        _item_1.id = _tmpId_1;
                        _result = _item_1;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Unlike getAll, this query runs only once, so it is released right after use.
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Deletes every row in one transaction through the shared statement, which is released in
     * finally. On an empty table it changes nothing.
     */
    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, continuation);
    }
}
