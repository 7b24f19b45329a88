package ru.solnorix.vdv.storage.database;

import android.content.Context;

import app.storage.message.MessageDao;
import app.storage.message.MessageDaoImpl;
import app.storage.message.ServerDao;
import app.storage.message.VisitorDaoImpl;

import b.r.h_2;
import b.r.n;
import b.r.o;
import b.r.p;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Database implementation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class Database_Impl extends Database {
    // Volatile so the unlocked first read in messageDao() sees a fully built instance published by
    // another thread.
    public volatile MessageDao messageDao;

    public volatile ServerDao visitorDao;

    /** {@inheritDoc} */
    @Override
    public b.t.a.c_2 e(h_2 configuration) {
        // Every column entry built in g must describe the same columns as the CREATE TABLE
        // statements in a; any difference in name or type makes g report a mismatch.
        final p openHelper = new p(configuration, new p.a(2) {

            /** {@inheritDoc} */
            @Override
            public void b(b.t.a.b_2 _db) {
                // Both tables are dropped, so all stored Message and Visitor rows are lost here.
                _db.v("DROP TABLE IF EXISTS `Message`");
                _db.v("DROP TABLE IF EXISTS `Visitor`");
                final List<? extends o.b_2> _callbacks = Database_Impl.this.g;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(Database_Impl.this.g.get(_i));
                    }
                }
            }

            /** {@inheritDoc} */
            @Override
            public void c(b.t.a.b_2 _db) {
                final List<? extends o.b_2> _callbacks = Database_Impl.this.g;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(Database_Impl.this.g.get(_i));
                    }
                }
            }

            /** {@inheritDoc} */
            @Override
            public void d(b.t.a.b_2 _db) {
                // Stored before the callbacks run so they already see this database in a_4.
                Database_Impl.this.a_4 = _db;
                Database_Impl.this.m(_db);
                final List<? extends o.b_2> _callbacks = Database_Impl.this.g;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        (Database_Impl.this.g.get(_i)).a(_db);
                    }
                }
            }

            /** {@inheritDoc} */
            @Override
            public void a(b.t.a.b_2 _db) {
                // Every column is NOT NULL and id is the only autoincrementing primary key; the
                // column list in g mirrors this exactly.
                _db.v("CREATE TABLE IF NOT EXISTS `Message` (`msgId` INTEGER NOT NULL, `address` TEXT NOT NULL, `date` TEXT NOT NULL, `text` TEXT NOT NULL, `type` INTEGER NOT NULL, `bookmarked` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.v("CREATE TABLE IF NOT EXISTS `Visitor` (`address` TEXT NOT NULL, `date` TEXT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.v("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written here is the same literal as the first string passed alongside
                // this callback; keep the two identical when either changes.
                _db.v("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a648f835a9f894d080e6f8446dd9d583')");
            }

            /** {@inheritDoc} */
            @Override
            public void e(b.t.a.b_2 _db) {

            }

            /** {@inheritDoc} */
            @Override
            public void f(b.t.a.b_2 _db) {
                b.r.w.b_2.a(_db);
            }

            /** {@inheritDoc} */
            @Override
            public p.b_2 g(b.t.a.b_2 _db) {
                // The capacity 7 equals the number of Message columns put below.
                final HashMap<String, b.r.w.c_2.a> _columnsMessage = new HashMap<String, b.r.w.c_2.a>(7);
                _columnsMessage.put("msgId", new b.r.w.c_2.a("msgId", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("address", new b.r.w.c_2.a("address", "TEXT", true, 0, null, 1));
                _columnsMessage.put("date", new b.r.w.c_2.a("date", "TEXT", true, 0, null, 1));
                _columnsMessage.put("text", new b.r.w.c_2.a("text", "TEXT", true, 0, null, 1));
                _columnsMessage.put("type", new b.r.w.c_2.a("type", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("bookmarked", new b.r.w.c_2.a("bookmarked", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("id", new b.r.w.c_2.a("id", "INTEGER", true, 1, null, 1));
                final HashSet<b.r.w.c_2.b_2> _foreignKeysMessage = new HashSet<b.r.w.c_2.b_2>(0);
                final HashSet<b.r.w.c_2.d_2> _indicesMessage = new HashSet<b.r.w.c_2.d_2>(0);
                final b.r.w.c_2 _infoMessage = new b.r.w.c_2("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                final b.r.w.c_2 _existingMessage = b.r.w.c_2.a(_db, "Message");
                // Compares the expected table with the one read back from _db. On a mismatch it
                // returns early with both descriptions, so Visitor is not checked at all.
                if (!_infoMessage.equals(_existingMessage)) {
                    return new p.b_2(false, "Message(ru.solnorix.vdv.storage.database.Entities.Message).\n"
                            + " Expected:\n" + _infoMessage + "\n"
                            + " Found:\n" + _existingMessage);
                }
                // The capacity 5 equals the number of Visitor columns put below.
                final HashMap<String, b.r.w.c_2.a> _columnsVisitor = new HashMap<String, b.r.w.c_2.a>(5);
                _columnsVisitor.put("address", new b.r.w.c_2.a("address", "TEXT", true, 0, null, 1));
                _columnsVisitor.put("date", new b.r.w.c_2.a("date", "TEXT", true, 0, null, 1));
                _columnsVisitor.put("type", new b.r.w.c_2.a("type", "INTEGER", true, 0, null, 1));
                _columnsVisitor.put("name", new b.r.w.c_2.a("name", "TEXT", true, 0, null, 1));
                _columnsVisitor.put("id", new b.r.w.c_2.a("id", "INTEGER", true, 1, null, 1));
                final HashSet<b.r.w.c_2.b_2> _foreignKeysVisitor = new HashSet<b.r.w.c_2.b_2>(0);
                final HashSet<b.r.w.c_2.d_2> _indicesVisitor = new HashSet<b.r.w.c_2.d_2>(0);
                final b.r.w.c_2 _infoVisitor = new b.r.w.c_2("Visitor", _columnsVisitor, _foreignKeysVisitor, _indicesVisitor);
                final b.r.w.c_2 _existingVisitor = b.r.w.c_2.a(_db, "Visitor");
                if (!_infoVisitor.equals(_existingVisitor)) {
                    return new p.b_2(false, "Visitor(ru.solnorix.vdv.storage.database.Entities.Visitor).\n"
                            + " Expected:\n" + _infoVisitor + "\n"
                            + " Found:\n" + _existingVisitor);
                }
                // Reached only when both tables matched.
                return new p.b_2(true, null);
            }
        }, "a648f835a9f894d080e6f8446dd9d583", "0ee564b81a54bdb40a3186b5d8608bb4");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // A null context is rejected only after the helper object has been built.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final b.t.a.c_2.b_2 _sqliteConfig = new b.t.a.c_2.b_2(_context, _name, openHelper, false);
        final b.t.a.c_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    /** {@inheritDoc} */
    @Override
    public n d() {
        // Both maps are empty. The table names passed below must match those created in a.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new n(this, _shadowTablesMap, _viewTables, "Message","Visitor");
    }

    /** {@inheritDoc} */
    @Override
    public List<b.r.v.b_2> g(Map<Class<? extends b.r.v.a>, b.r.v.a> autoMigrationSpecs) {
        // Always empty, whatever specs are passed in.
        return Arrays.asList();
    }

    /** {@inheritDoc} */
    @Override
    public Set<Class<? extends b.r.v.a>> h() {
        // A new empty set on every call.
        return new HashSet<Class<? extends b.r.v.a>>();
    }

    /** {@inheritDoc} */
    @Override
    public Map<Class<?>, List<Class<?>>> i() {
        // Both DAO types declared by Database are listed, each with an empty list.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(MessageDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ServerDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    /** {@inheritDoc} */
    @Override
    public MessageDao messageDao() {
        // Double-checked lazy creation: at most one MessageDaoImpl is created per database,
        // guarded by the lock on this.
        if (messageDao != null) {
            return messageDao;
        } else {
            synchronized(this) {
                if(messageDao == null) {
                    messageDao = new MessageDaoImpl(this);
                }
                return messageDao;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public ServerDao visitorDao() {
        // Same double-checked pattern as messageDao(). The field is typed ServerDao but holds a
        // VisitorDaoImpl.
        if (visitorDao != null) {
            return visitorDao;
        } else {
            synchronized(this) {
                if(visitorDao == null) {
                    visitorDao = new VisitorDaoImpl(this);
                }
                return visitorDao;
            }
        }
    }
}
