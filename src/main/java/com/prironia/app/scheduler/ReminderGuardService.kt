package com.prironia.app.scheduler

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class ReminderGuardService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun armWindow(context: Context, occurrenceId: Long, triggerAtMillis: Long) {
        }

        fun cancelWindow(context: Context, occurrenceId: Long) {
        }

        fun reconcile(context: Context) {
        }

        fun ensureRunning(context: Context) {
        }
    }
}
