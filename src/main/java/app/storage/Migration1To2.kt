/*
 * Room migration from schema version 1 to 2 that adds an integer msgId column to the Message
 * table.
 */
package app.storage

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration1To2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite requires a non-null default when adding a NOT NULL column, so existing rows get
        // 0.
        database.execSQL("ALTER TABLE Message ADD COLUMN msgId INTEGER NOT NULL DEFAULT 0")
    }
}
