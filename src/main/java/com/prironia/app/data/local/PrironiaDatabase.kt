/*
 * Declares the Room database for reminders and their occurrences at schema version 5, exposing the
 * reminder DAO and the migrations that upgrade older on-device schemas step by step.
 */
package com.prironia.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        ReminderEntity::class,
        ReminderOccurrenceEntity::class,
    ],
    version = 5,
    exportSchema = false,
)
abstract class PrironiaDatabase : RoomDatabase() {
    abstract fun reminderDao(): ReminderDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The new column is nullable, so reminders that already exist read back a null
                // repeatRule.
                db.execSQL("ALTER TABLE reminders ADD COLUMN repeatRule TEXT")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE reminders ADD COLUMN familyId INTEGER")
                db.execSQL("ALTER TABLE reminders ADD COLUMN assignedToUserId INTEGER")
                // NOT NULL with DEFAULT '' lets SQLite add the column to a table that already has
                // rows, giving each existing reminder an empty label.
                db.execSQL("ALTER TABLE reminders ADD COLUMN assigneeLabel TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
