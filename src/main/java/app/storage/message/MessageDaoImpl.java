/*
 * Implements MessageDao on a Room database. insert, update, deleteById and deleteAll each run one
 * statement inside their own transaction, submitted as write work through CoroutinesRoom.execute.
 * getById runs a one-shot query, while getAll and getBookmarked return flows that rerun their
 * query when the Message table changes. Insert and update use adapters built in the constructor,
 * and every read locates columns by name and maps each row back to a Message the same way.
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

/**
 * Throughout, the `id` column is bound from and read into Message.id.
 */
public final class MessageDaoImpl implements MessageDao {
    /**
     * Database on which every statement, query and transaction in this class runs.
     */
    public final RoomDatabase __db;
    /**
     * Compiles createQuery once and fills its placeholders with bind for each inserted Message.
     */
    public final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;
    public final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;
    /**
     * Shared statements are acquired and released around each call, so they are reused between
     * calls instead of being compiled each time.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteById;
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Only builds the adapters and shared statements; no SQL runs until a method is called.
     */
    public MessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
            @Override
            public String createQuery() {
                // nullif stores NULL when 0 is bound, so a message whose id is 0 is inserted
                // with a NULL id. OR ABORT stops only this statement on a constraint conflict, and
                // earlier changes in the same transaction are kept.
                return "INSERT OR ABORT INTO `Message` (`msgId`,`address`,`date`,`text`,`type`,`bookmarked`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message message) {
                // Slots follow the column order in createQuery; nullable strings are bound as NULL
                // instead of being skipped.
                statement.bindLong(1, message.msgId);
                String address = message.address;
                if (address == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, address);
                }
                String date = message.date;
                if (date == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, date);
                }
                String text = message.text;
                if (text == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, text);
                }
                statement.bindLong(5, message.type);
                // Stores true as 1 and false as 0; getBookmarked filters on 1, and the readers
                // treat any non-zero value as true.
                statement.bindLong(6, message.bookmarked ? 1 : 0);
                // Slot 7 is the `id` column.
                statement.bindLong(7, message.id);
            }
        };
        this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
            @Override
            public String createQuery() {
                // Both the new `id` (slot 7) and the WHERE key (slot 8) come from id, so a row
                // is matched by that value and keeps it. When no row matches, nothing changes and
                // no error is raised.
                return "UPDATE OR ABORT `Message` SET `msgId` = ?,`address` = ?,`date` = ?,`text` = ?,`type` = ?,`bookmarked` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message message) {
                // Same slot order as the insert bind, plus slot 8 for the WHERE key.
                statement.bindLong(1, message.msgId);
                String address = message.address;
                if (address == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, address);
                }
                String date = message.date;
                if (date == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, date);
                }
                String text = message.text;
                if (text == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, text);
                }
                statement.bindLong(5, message.type);
                statement.bindLong(6, message.bookmarked ? 1 : 0);
                statement.bindLong(7, message.id);
                statement.bindLong(8, message.id);
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Message WHERE id=?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Message";
            }
        };
    }

    @Override
    public Object insert(final Message message, Continuation<? super Unit> continuation) {
        // Passing true submits this as write work. If the insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls the insert back.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    MessageDaoImpl.this.__insertionAdapterOfMessage.insert(message);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object update(final Message message, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    // handle returns the number of rows changed, which is discarded; updating an
                    // id with no row is not an error.
                    MessageDaoImpl.this.__updateAdapterOfMessage.handle(message);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getById(int id, Continuation<? super Message> continuation) {
        // Acquired with one argument slot and bound here, before the callable runs; the finally
        // block below releases it after the single use.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message WHERE id=?", 1);
        query.bindLong(1, id);
        // false means no transaction is opened, since this only reads; the CancellationSignal lets
        // Room cancel the query together with the coroutine.
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Message>() {
            @Override
            public Message call() {
                Message message;
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.__db, query, false, null);
                try {
                    // Columns are found by name and throw if one is missing, so the column order
                    // of SELECT * does not matter.
                    int msgIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "msgId");
                    int addressColumn = CursorUtil.getColumnIndexOrThrow(cursor, "address");
                    int dateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "date");
                    int textColumn = CursorUtil.getColumnIndexOrThrow(cursor, "text");
                    int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                    int bookmarkedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "bookmarked");
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    // Only the first row is read; with no matching row, the result is null.
                    if (cursor.moveToFirst()) {
                        long msgId = cursor.getLong(msgIdColumn);
                        String text = null;
                        String address = cursor.isNull(addressColumn) ? null : cursor.getString(addressColumn);
                        String date = cursor.isNull(dateColumn) ? null : cursor.getString(dateColumn);
                        if (!cursor.isNull(textColumn)) {
                            text = cursor.getString(textColumn);
                        }
                        // Text stays null unless the column holds a value, matching how address
                        // and date are read.
                        message = new Message(msgId, address, date, text, cursor.getInt(typeColumn), cursor.getInt(bookmarkedColumn) != 0);
                        // The id column goes into id, mirroring the insert and update binds.
                        message.id = cursor.getInt(idColumn);
                    } else {
                        message = null;
                    }
                    return message;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Flow<List<Message>> getAll() {
        // Acquired once per getAll call and reused on every rerun of the flow, so it is released
        // in finalize rather than after each run.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message ORDER BY id DESC", 0);
        // Reruns the callable and emits a fresh list whenever the Message table is written,
        // including by this class's own inserts, updates and deletes.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"Message"}, new Callable<List<Message>>() {
            @Override
            public List<Message> call() {
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.__db, query, false, null);
                try {
                    int msgIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "msgId");
                    int addressColumn = CursorUtil.getColumnIndexOrThrow(cursor, "address");
                    int dateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "date");
                    int textColumn = CursorUtil.getColumnIndexOrThrow(cursor, "text");
                    int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                    int bookmarkedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "bookmarked");
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    // Capacity is taken from the row count; an empty table gives an empty list,
                    // never null.
                    ArrayList messages = new ArrayList(cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row in
                    // id-descending order.
                    while (cursor.moveToNext()) {
                        long msgId = cursor.getLong(msgIdColumn);
                        String address = cursor.isNull(addressColumn) ? null : cursor.getString(addressColumn);
                        String date = cursor.isNull(dateColumn) ? null : cursor.getString(dateColumn);
                        String text = cursor.isNull(textColumn) ? null : cursor.getString(textColumn);
                        Message message = new Message(msgId, address, date, text, cursor.getInt(typeColumn), cursor.getInt(bookmarkedColumn) != 0);
                        // The id is set after construction because the constructor used here takes
                        // no id.
                        message.id = cursor.getInt(idColumn);
                        messages.add(message);
                    }
                    return messages;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                query.release();
            }
        });
    }

    @Override
    public Flow<List<Message>> getBookmarked() {
        // Matches the 1 that insert and update bind for bookmarked messages; newest ids come
        // first.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Message WHERE bookmarked = 1 ORDER BY id DESC", 0);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"Message"}, new Callable<List<Message>>() {
            @Override
            public List<Message> call() {
                Cursor cursor = DBUtil.query(MessageDaoImpl.this.__db, query, false, null);
                try {
                    int msgIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "msgId");
                    int addressColumn = CursorUtil.getColumnIndexOrThrow(cursor, "address");
                    int dateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "date");
                    int textColumn = CursorUtil.getColumnIndexOrThrow(cursor, "text");
                    int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                    int bookmarkedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "bookmarked");
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    ArrayList messages = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        long msgId = cursor.getLong(msgIdColumn);
                        String address = cursor.isNull(addressColumn) ? null : cursor.getString(addressColumn);
                        String date = cursor.isNull(dateColumn) ? null : cursor.getString(dateColumn);
                        String text = cursor.isNull(textColumn) ? null : cursor.getString(textColumn);
                        Message message = new Message(msgId, address, date, text, cursor.getInt(typeColumn), cursor.getInt(bookmarkedColumn) != 0);
                        message.id = cursor.getInt(idColumn);
                        messages.add(message);
                    }
                    return messages;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Releases the query only once the callable is discarded, since each rerun of the
                // flow reuses it.
                query.release();
            }
        });
    }

    @Override
    public Object deleteById(final int id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Binding happens before the transaction begins. An id with no row deletes nothing
                // and raises no error.
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfDeleteById.acquire();
                statement.bindLong(1, id);
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                    // Release the shared statement so it can be reused
                    MessageDaoImpl.this.__preparedStmtOfDeleteById.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // No arguments to bind; it removes every row, and each open getAll or
                // getBookmarked flow then emits an empty list.
                SupportSQLiteStatement statement = MessageDaoImpl.this.__preparedStmtOfDeleteAll.acquire();
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                    // Release the shared statement so it can be reused
                    MessageDaoImpl.this.__preparedStmtOfDeleteAll.release(statement);
                }
            }
        }, continuation);
    }
}
