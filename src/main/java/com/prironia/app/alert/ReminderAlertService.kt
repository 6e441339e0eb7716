package com.prironia.app.alert

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.prironia.app.core.model.ReminderLevel

class ReminderAlertService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context, id: Long, content: String, level: ReminderLevel, allowWithoutRepository: Boolean) {
        }

        fun startPreAlert(context: Context, reminderId: Long, content: String, level: ReminderLevel, isDirectBootCandidate: Boolean) {
        }

        fun startEscalationStage(
            context: Context,
            occurrenceId: Long,
            content: String,
            level: ReminderLevel,
            stage: ReminderEscalationStage,
            isDirectBootCandidate: Boolean,
        ) {
        }

        fun stop(context: Context, occurrenceId: Long) {
        }

        fun stopAll(context: Context) {
        }
    }
}
