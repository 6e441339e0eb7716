package com.prironia.app.data.local

import android.content.Context
import androidx.room.Room
import com.prironia.app.data.ReminderRepository

object PrironiaDatabaseProvider {
    @Volatile
    private var database: PrironiaDatabase? = null

    /**
     * Each call builds a new repository, but all share the single database.
     */
    fun repository(context: Context): ReminderRepository {
        return ReminderRepository(database(context).reminderDao())
    }

    fun database(context: Context): PrironiaDatabase {
        // The second null check inside the lock stops two threads from both building a database.
        // A database at a version that no migration leads to version 5 from is recreated empty
        // instead of failing to open.
        return database ?: synchronized(this) {
            database ?: Room.databaseBuilder(
                context.applicationContext,
                PrironiaDatabase::class.java,
                DATABASE_NAME
            ).addMigrations(PrironiaDatabase.MIGRATION_1_2, PrironiaDatabase.MIGRATION_2_3)
                .fallbackToDestructiveMigration(dropAllTables = true).build().also { database = it }
        }
    }

    private const val DATABASE_NAME = "prironia_reminders.db"
}
