package com.prironia.app.scheduler

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.R
import com.prironia.app.data.local.PrironiaDatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps the process in the foreground from shortly before a reminder is due until no pending
 * reminder is left in the window, so the due alarm finds the app alive. A wake alarm per occurrence
 * (ReminderGuardWakeReceiver) starts it once the window opens.
 */
class ReminderGuardService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        reconcile(this)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (running === this) running = null
        super.onDestroy()
    }

    private fun notification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setContentTitle("提醒守护中")
        .setContentText("即将有提醒，保持提醒准时送达")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                Intent(this, PrironiaNativeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "提醒守护", NotificationManager.IMPORTANCE_LOW),
                )
            }
        }
        .build()

    companion object {
        private const val TAG = "ReminderGuardService"
        const val CHANNEL_ID = "reminder_guard"
        private const val NOTIFICATION_ID = 0x6A11D

        /** The guard starts this long before a trigger: from the first pre-alert (the banner) on. */
        const val WINDOW_MILLIS = 10 * 60_000L

        @Volatile
        private var running: ReminderGuardService? = null

        fun armWindow(context: Context, occurrenceId: Long, triggerAtMillis: Long) {
            val alarmManager = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            // A window that is already open wakes the guard at once.
            val wakeAtMillis = triggerAtMillis - WINDOW_MILLIS
            val pendingIntent = wakePendingIntent(context, occurrenceId)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeAtMillis, pendingIntent)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeAtMillis, pendingIntent)
            }
        }

        fun cancelWindow(context: Context, occurrenceId: Long) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(wakePendingIntent(context, occurrenceId))
        }

        /**
         * Stops a running guard when neither Room (read only after unlock) nor the scheduler's
         * stored metadata has a reminder in the window.
         */
        fun reconcile(context: Context) {
            val service = running ?: return
            val appContext = context.applicationContext
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                val roomTriggerTimes = if (DirectBootState.isUserUnlocked(appContext)) {
                    runCatching {
                        PrironiaDatabaseProvider.repository(appContext).pendingOccurrences()
                            .map { it.occurrence.triggerAtMillis }
                    }.onFailure { Log.w(TAG, "Pending reminders could not be read", it) }.getOrDefault(emptyList())
                } else {
                    emptyList()
                }
                val keep = ReminderGuardWindowPolicy.hasPendingInWindow(
                    roomTriggerTimes = roomTriggerTimes,
                    scheduledMetadata = ReminderScheduler.pendingScheduledMetadata(appContext),
                    nowMillis = System.currentTimeMillis(),
                    windowMillis = WINDOW_MILLIS,
                )
                if (!keep) {
                    Handler(Looper.getMainLooper()).post {
                        if (running === service) service.stopSelf()
                    }
                }
            }
        }

        fun ensureRunning(context: Context) {
            if (running != null) return
            val intent = Intent(context, ReminderGuardService::class.java)
            // The wake alarm lets the app start a foreground service from the background; if the
            // system still refuses, the due alarm delivers on its own.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }.onFailure { Log.w(TAG, "Reminder guard could not start", it) }
        }

        private fun wakePendingIntent(context: Context, occurrenceId: Long): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                ReminderSchedulePolicy.requestCodeForOccurrence(occurrenceId),
                ReminderGuardWakeReceiver.intent(context, occurrenceId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }
}
