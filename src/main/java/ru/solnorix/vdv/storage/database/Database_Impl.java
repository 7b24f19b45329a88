/*
 * Creates, checks and opens the SQLite schema for the Message and Visitor tables, and hands out
 * one DAO of each kind per database instance. createOpenHelper wraps a RoomOpenHelper delegate in
 * a SupportSQLiteOpenHelper built by the configuration's factory. Room calls the delegate's hooks
 * as the file is created, opened, migrated or validated. onOpen stores the database and starts the
 * invalidation tracker, which watches the tables named in createInvalidationTracker. messageDao
 * and visitorDao create their DAO lazily under this instance's lock and cache it in volatile
 * fields.
 */
package ru.solnorix.vdv.storage.database;

import android.content.Context;

import app.storage.message.MessageDao;
import app.storage.message.MessageDaoImpl;
import app.storage.message.VisitorDao;
import app.storage.message.VisitorDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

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
    // Set only by messageDao(). Being volatile lets the unlocked null check there see a DAO that
    // was fully built by another thread inside the lock.
    public volatile MessageDao messageDao;

    // Set only by visitorDao(), under the same volatile double-checked scheme as messageDao.
    public volatile VisitorDao visitorDao;

    /** {@inheritDoc} */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Every column entry built in onValidateSchema must describe the same columns as the
        // CREATE TABLE statements in createAllTables; any difference in name or type makes
        // onValidateSchema report a mismatch.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {

            /** {@inheritDoc} */
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // IF EXISTS lets the drop succeed even when either table was never created.
                _db.execSQL("DROP TABLE IF EXISTS `Message`");
                _db.execSQL("DROP TABLE IF EXISTS `Visitor`");
                final List<? extends RoomDatabase.Callback> _callbacks = Database_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(Database_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            /** {@inheritDoc} */
            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                final List<? extends RoomDatabase.Callback> _callbacks = Database_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(Database_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            /** {@inheritDoc} */
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stored before the callbacks run so they already see this database in mDatabase.
                Database_Impl.this.mDatabase = _db;
                // Starts change tracking on this open database, so observers of Message or Visitor
                // are told when those tables change.
                Database_Impl.this.internalInitInvalidationTracker(_db);
                final List<? extends RoomDatabase.Callback> _callbacks = Database_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
                        (Database_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            /** {@inheritDoc} */
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every column is NOT NULL and id is the only autoincrementing primary key; the
                // column list in onValidateSchema mirrors this exactly.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`msgId` INTEGER NOT NULL, `address` TEXT NOT NULL, `date` TEXT NOT NULL, `text` TEXT NOT NULL, `type` INTEGER NOT NULL, `bookmarked` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Visitor` (`address` TEXT NOT NULL, `date` TEXT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 with INSERT OR REPLACE keeps exactly one row. The stored hash
                // equals the first hash passed to the RoomOpenHelper constructor, and
                // RoomOpenHelper compares the two when the database is opened.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a648f835a9f894d080e6f8446dd9d583')");
            }

            /** {@inheritDoc} */
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {

            }

            /** {@inheritDoc} */
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's FTS content-sync triggers before any migration changes tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            /** {@inheritDoc} */
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each Column is (name, type, notNull, primary-key position, default, origin);
                // position 0 means the column is not part of the key. The map capacity of 7
                // matches the seven columns.
                final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(7);
                _columnsMessage.put("msgId", new TableInfo.Column("msgId", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
                _columnsMessage.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
                _columnsMessage.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
                _columnsMessage.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("bookmarked", new TableInfo.Column("bookmarked", "INTEGER", true, 0, null, 1));
                // id is the only column with key position 1, so it alone forms the primary key.
                _columnsMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                // The expected foreign-key and index sets are empty, so any index or foreign key
                // added to the live table makes the comparison below fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                // Reads the table as it actually exists in the file, then compares it with the
                // expected description.
                final TableInfo _existingMessage = TableInfo.read(_db, "Message");
                // On a mismatch this returns at once with both descriptions, so Visitor is not
                // checked at all.
                if (!_infoMessage.equals(_existingMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "Message(ru.solnorix.vdv.storage.database.Entities.Message).\n"
                            + " Expected:\n" + _infoMessage + "\n"
                            + " Found:\n" + _existingMessage);
                }
                // Capacity 5 matches the five Visitor columns. The layout is the same as Message
                // except for name, and Visitor has no msgId, text or bookmarked column.
                final HashMap<String, TableInfo.Column> _columnsVisitor = new HashMap<String, TableInfo.Column>(5);
                _columnsVisitor.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
                _columnsVisitor.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
                _columnsVisitor.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsVisitor.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsVisitor.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysVisitor = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesVisitor = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoVisitor = new TableInfo("Visitor", _columnsVisitor, _foreignKeysVisitor, _indicesVisitor);
                final TableInfo _existingVisitor = TableInfo.read(_db, "Visitor");
                if (!_infoVisitor.equals(_existingVisitor)) {
                    return new RoomOpenHelper.ValidationResult(false, "Visitor(ru.solnorix.vdv.storage.database.Entities.Visitor).\n"
                            + " Expected:\n" + _infoVisitor + "\n"
                            + " Found:\n" + _existingVisitor);
                }
                // Reached only when both tables match their expected descriptions.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a648f835a9f894d080e6f8446dd9d583", "0ee564b81a54bdb40a3186b5d8608bb4");
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // The context check happens only after the delegate is built, but before any helper
        // exists.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The configuration's name goes through unchanged; with SQLiteOpenHelper semantics, a null
        // name gives an in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(openHelper).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /** {@inheritDoc} */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty. The table names passed below must match those created in
        // createAllTables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only these two tables are tracked. A table added in createAllTables but not listed here
        // sends no change notifications.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Message","Visitor");
    }

    /** {@inheritDoc} */
    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations, so only migrations supplied through the configuration apply.
        return Arrays.asList();
    }

    /** {@inheritDoc} */
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    /** {@inheritDoc} */
    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Both DAOs are registered with empty lists, meaning neither needs a type converter.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(MessageDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(VisitorDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    /** Empties both tables in one transaction, then reclaims the freed space. */
    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, unless the configuration allows main-thread
        // queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Message`");
            _db.execSQL("DELETE FROM `Visitor`");
            // Reached only if both deletes succeed; an exception skips it, and endTransaction then
            // rolls back both deletes together.
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, so it also runs after a rollback. The cursor is closed at once
            // because only the checkpoint's side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds
            // an outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public MessageDao messageDao() {
        // Fast path that takes no lock once the DAO exists.
        if (messageDao != null) {
            return messageDao;
        } else {
            synchronized(this) {
                // Checks again under the lock, so two threads racing past the first check still
                // create only one MessageDaoImpl.
                if(messageDao == null) {
                    messageDao = new MessageDaoImpl(this);
                }
                return messageDao;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public VisitorDao visitorDao() {
        // Same double-checked pattern as messageDao(). The field is typed VisitorDao but holds a
        // VisitorDaoImpl.
        if (visitorDao != null) {
            return visitorDao;
        } else {
            synchronized(this) {
                // The re-check under the lock keeps a second racing thread from replacing an
                // existing instance.
                if(visitorDao == null) {
                    visitorDao = new VisitorDaoImpl(this);
                }
                return visitorDao;
            }
        }
    }
}
