/*
 * Reports whether the user has unlocked the device and hands out SharedPreferences kept in
 * device-protected storage, which can be read before unlock. On the first call after unlock for a
 * given name, the older credential-storage file is moved across once, and a marker key inside the
 * protected file records that the move was done.
 */
package com.prironia.app.scheduler

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.UserManager

object DirectBootState {
    private const val MIGRATION_MARKER_PREFIX = "device_protected_migrated_"

    fun isUserUnlocked(context: Context): Boolean {
        // Before Android N there is no direct boot, so the user always counts as unlocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return true
        // If UserManager is unavailable, the user is also treated as unlocked.
        val userManager = context.getSystemService(UserManager::class.java) ?: return true
        return userManager.isUserUnlocked
    }

    fun preferences(context: Context, name: String): SharedPreferences {
        val applicationContext = context.applicationContext
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
        }

        val protectedContext = if (context.isDeviceProtectedStorage) {
            context
        } else {
            applicationContext.createDeviceProtectedStorageContext()
        }
        val preferences = protectedContext.getSharedPreferences(name, Context.MODE_PRIVATE)
        val migrationKey = MIGRATION_MARKER_PREFIX + name
        // Migration is attempted only once unlocked, because the source file lives in credential
        // storage.
        if (isUserUnlocked(applicationContext) && !preferences.getBoolean(migrationKey, false)) {
            // The marker is re-read under the lock so that concurrent callers move the file at
            // most once.
            synchronized(this) {
                val latest = protectedContext.getSharedPreferences(name, Context.MODE_PRIVATE)
                if (!latest.getBoolean(migrationKey, false)) {
                    // A failed move is swallowed, and the marker is written regardless.
                    runCatching {
                        protectedContext.moveSharedPreferencesFrom(applicationContext, name)
                    }
                    protectedContext.getSharedPreferences(name, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(migrationKey, true)
                        .commit()
                }
            }
        }
        return protectedContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
