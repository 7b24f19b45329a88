package app.storage.message;

import android.database.Cursor;
import android.os.CancellationSignal;

import b.r.g_2;
import b.r.j;
import b.r.k;
import b.r.o;
import b.r.q;
import b.r.s;
import b.t.a.f_2;

import e.n;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Throughout, the `id` column is bound from and read into Message.flags; no field named id takes
 * part.
 */
public final class MessageDaoImpl implements MessageDao {
    public final o __db;
    public final k<Message> __insertionAdapterOfMessage;
    public final j<Message> __updateAdapterOfMessage;
    public final s __preparedStmtOfDeleteById;
    public final s __preparedStmtOfDeleteAll;

    public MessageDaoImpl(o __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessage = new k<Message>(__db) {
            @Override
            public String c() {
                // nullif stores NULL when 0 is bound, so a message whose flags is 0 is inserted
                // with a NULL id. OR ABORT stops only this statement on a constraint conflict, and
                // earlier changes in the same transaction are kept.
                return "INSERT OR ABORT INTO `Message` (`msgId`,`address`,`date`,`text`,`type`,`bookmarked`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void e(f_2 statement, Message message) {
                // Slot numbers follow the column order in the SQL above; reordering either side
                // needs the same change in the other.
                statement.z(1, message.msgId);
                String str = message.address;
                // A null string binds as SQL NULL, and the reads turn NULL back into null.
                if (str == null) {
                    statement.R(2);
                } else {
                    statement.x(2, str);
                }
                String str2 = message.date;
                if (str2 == null) {
                    statement.R(3);
                } else {
                    statement.x(3, str2);
                }
                String str3 = message.text;
                if (str3 == null) {
                    statement.R(4);
                } else {
                    statement.x(4, str3);
                }
                statement.z(5, message.type);
                // Booleans are stored as 1 or 0; getBookmarked filters on the literal 1.
                statement.z(6, message.bookmarked ? 1 : 0);
                // Slot 7 is the `id` column, filled from flags.
                statement.z(7, message.flags);
            }
        };
        this.__updateAdapterOfMessage = new j<Message>(__db) {
            @Override
            public String c() {
                // Both the new `id` (slot 7) and the WHERE key (slot 8) come from flags, so a row
                // is matched by that value and keeps it. When no row matches, nothing changes and
                // no error is raised.
                return "UPDATE OR ABORT `Message` SET `msgId` = ?,`address` = ?,`date` = ?,`text` = ?,`type` = ?,`bookmarked` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            public void e(f_2 statement, Message message) {
                statement.z(1, message.msgId);
                String str = message.address;
                if (str == null) {
                    statement.R(2);
                } else {
                    statement.x(2, str);
                }
                String str2 = message.date;
                if (str2 == null) {
                    statement.R(3);
                } else {
                    statement.x(3, str2);
                }
                String str3 = message.text;
                if (str3 == null) {
                    statement.R(4);
                } else {
                    statement.x(4, str3);
                }
                statement.z(5, message.type);
                statement.z(6, message.bookmarked ? 1 : 0);
                // Slots 7 and 8 take the same value on purpose; see the SQL above.
                statement.z(7, message.flags);
                statement.z(8, message.flags);
            }
        };
        this.__preparedStmtOfDeleteById = new s(__db) {
            @Override
            public String c() {
                return "DELETE FROM Message WHERE id=?";
            }
        };
        this.__preparedStmtOfDeleteAll = new s(__db) {
            @Override
            public String c() {
                return "DELETE FROM Message";
            }
        };
    }

    @Override
    public Object insert(final Message message, e.r.d_2<? super n> continuation) {
        return g_2.c(this.__db, true, new Callable<n>() {
            @Override
            public n call() {
                MessageDaoImpl.this.__db.c();
                try {
                    MessageDaoImpl.this.__insertionAdapterOfMessage.f(message);
                    MessageDaoImpl.this.__db.p();
                    return n.a;
                } finally {
                    MessageDaoImpl.this.__db.f();
                }
            }
        }, continuation);
    }

    @Override
    public Object update(final Message message, e.r.d_2<? super n> continuation) {
        return g_2.c(this.__db, true, new Callable<n>() {
            @Override
            public n call() {
                MessageDaoImpl.this.__db.c();
                try {
                    MessageDaoImpl.this.__updateAdapterOfMessage.f(message);
                    MessageDaoImpl.this.__db.p();
                    return n.a;
                } finally {
                    MessageDaoImpl.this.__db.f();
                }
            }
        }, continuation);
    }

    @Override
    public Object getById(int id, e.r.d_2<? super Message> continuation) {
        final q query = q.f("SELECT * FROM Message WHERE id=?", 1);
        query.z(1, (long) id);
        return g_2.b(this.__db, false, new CancellationSignal(), new Callable<Message>() {
            @Override
            public Message call() {
                Message message;
                Cursor cursor = b.r.w.b_2.b(MessageDaoImpl.this.__db, query, false, null);
                try {
                    int msgIdColumn = b.p.f0.e_2.k(cursor, "msgId");
                    int addressColumn = b.p.f0.e_2.k(cursor, "address");
                    int dateColumn = b.p.f0.e_2.k(cursor, "date");
                    int textColumn = b.p.f0.e_2.k(cursor, "text");
                    int typeColumn = b.p.f0.e_2.k(cursor, "type");
                    int bookmarkedColumn = b.p.f0.e_2.k(cursor, "bookmarked");
                    int idColumn = b.p.f0.e_2.k(cursor, "id");
                    // Returns null when no row has this id; only the first row is read.
                    if (cursor.moveToFirst()) {
                        long msgId = cursor.getLong(msgIdColumn);
                        String text = null;
                        String address = cursor.isNull(addressColumn) ? null : cursor.getString(addressColumn);
                        String date = cursor.isNull(dateColumn) ? null : cursor.getString(dateColumn);
                        if (!cursor.isNull(textColumn)) {
                            text = cursor.getString(textColumn);
                        }
                        message = new Message(msgId, address, date, text, cursor.getInt(typeColumn), cursor.getInt(bookmarkedColumn) != 0);
                        // The id column goes into flags, mirroring the insert and update binds.
                        message.flags = cursor.getInt(idColumn);
                    } else {
                        message = null;
                    }
                    return message;
                } finally {
                    cursor.close();
                    // This query is built per call and read once, so it is released right here.
                    query.l();
                }
            }
        }, continuation);
    }

    @Override
    public f.a.d2.b_2<List<Message>> getAll() {
        // Highest id first. The query outlives each read, because call() only closes the cursor
        // and the query is released once this callable is finalized.
        final q query = q.f("SELECT * FROM Message ORDER BY id DESC", 0);
        return g_2.a(this.__db, false, new String[]{"Message"}, new Callable<List<Message>>() {
            @Override
            public List<Message> call() {
                Cursor cursor = b.r.w.b_2.b(MessageDaoImpl.this.__db, query, false, null);
                try {
                    int msgIdColumn = b.p.f0.e_2.k(cursor, "msgId");
                    int addressColumn = b.p.f0.e_2.k(cursor, "address");
                    int dateColumn = b.p.f0.e_2.k(cursor, "date");
                    int textColumn = b.p.f0.e_2.k(cursor, "text");
                    int typeColumn = b.p.f0.e_2.k(cursor, "type");
                    int bookmarkedColumn = b.p.f0.e_2.k(cursor, "bookmarked");
                    int idColumn = b.p.f0.e_2.k(cursor, "id");
                    // Pre-sized to the row count; an empty table gives an empty list, never null.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        long msgId = cursor.getLong(msgIdColumn);
                        String address = cursor.isNull(addressColumn) ? null : cursor.getString(addressColumn);
                        String date = cursor.isNull(dateColumn) ? null : cursor.getString(dateColumn);
                        String text = cursor.isNull(textColumn) ? null : cursor.getString(textColumn);
                        Message message = new Message(msgId, address, date, text, cursor.getInt(typeColumn), cursor.getInt(bookmarkedColumn) != 0);
                        message.flags = cursor.getInt(idColumn);
                        arrayList.add(message);
                    }
                    return arrayList;
                } finally {
                    // Closing the cursor alone leaves the query usable for the next read.
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                query.l();
            }
        });
    }

    @Override
    public f.a.d2.b_2<List<Message>> getBookmarked() {
        // Matches the literal 1 that insert and update write for true. Rows come highest id first.
        final q query = q.f("SELECT * FROM Message WHERE bookmarked = 1 ORDER BY id DESC", 0);
        return g_2.a(this.__db, false, new String[]{"Message"}, new Callable<List<Message>>() {
            @Override
            public List<Message> call() {
                Cursor cursor = b.r.w.b_2.b(MessageDaoImpl.this.__db, query, false, null);
                try {
                    int msgIdColumn = b.p.f0.e_2.k(cursor, "msgId");
                    int addressColumn = b.p.f0.e_2.k(cursor, "address");
                    int dateColumn = b.p.f0.e_2.k(cursor, "date");
                    int textColumn = b.p.f0.e_2.k(cursor, "text");
                    int typeColumn = b.p.f0.e_2.k(cursor, "type");
                    int bookmarkedColumn = b.p.f0.e_2.k(cursor, "bookmarked");
                    int idColumn = b.p.f0.e_2.k(cursor, "id");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        long msgId = cursor.getLong(msgIdColumn);
                        String address = cursor.isNull(addressColumn) ? null : cursor.getString(addressColumn);
                        String date = cursor.isNull(dateColumn) ? null : cursor.getString(dateColumn);
                        String text = cursor.isNull(textColumn) ? null : cursor.getString(textColumn);
                        Message message = new Message(msgId, address, date, text, cursor.getInt(typeColumn), cursor.getInt(bookmarkedColumn) != 0);
                        message.flags = cursor.getInt(idColumn);
                        arrayList.add(message);
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                query.l();
            }
        });
    }

    @Override
    public Object deleteById(final int id, e.r.d_2<? super n> continuation) {
        return g_2.c(this.__db, true, new Callable<n>() {
            @Override
            public n call() {
                f_2 statement = MessageDaoImpl.this.__preparedStmtOfDeleteById.a();
                statement.z(1, (long) id);
                MessageDaoImpl.this.__db.c();
                try {
                    // An id with no row deletes nothing and still completes normally.
                    statement.H();
                    MessageDaoImpl.this.__db.p();
                    return n.a;
                } finally {
                    MessageDaoImpl.this.__db.f();
                    // Release the shared statement so it can be reused
                    s preparedStatement = MessageDaoImpl.this.__preparedStmtOfDeleteById;
                    if (statement == preparedStatement.c) {
                        preparedStatement.a.set(false);
                    }
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(e.r.d_2<? super n> continuation) {
        return g_2.c(this.__db, true, new Callable<n>() {
            @Override
            public n call() {
                // No WHERE clause, so every row goes, bookmarked ones included.
                f_2 statement = MessageDaoImpl.this.__preparedStmtOfDeleteAll.a();
                MessageDaoImpl.this.__db.c();
                try {
                    statement.H();
                    MessageDaoImpl.this.__db.p();
                    return n.a;
                } finally {
                    MessageDaoImpl.this.__db.f();
                    // Release the shared statement so it can be reused
                    s preparedStatement = MessageDaoImpl.this.__preparedStmtOfDeleteAll;
                    if (statement == preparedStatement.c) {
                        preparedStatement.a.set(false);
                    }
                }
            }
        }, continuation);
    }
}
