package com.prironia.app.alert

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import com.prironia.app.core.model.ReminderLevel

/**
 * Sounds one occurrence at a time as AlertPolicy says for its level: sound, vibration and speech,
 * STRONG in the foreground behind a persistent notification. Sound and speech follow
 * ReminderAudioPreference; banner and vibration stay when it is off. Before the due time it adds
 * the escalation stages it is sent, one by one. It reads no Room and only device-protected
 * preferences, so it works the same before the first unlock.
 */
class ReminderAlertService : Service() {
    private val audioPlayer = AlertAudioPlayer()
    private val vibrator = AlertVibrator()
    private val ttsSpeaker = AlertTtsSpeaker()
    private val handler = Handler(Looper.getMainLooper())
    private val audibleLimit = Runnable { finish() }
    private var wakeLock: PowerManager.WakeLock? = null
    private var occurrenceId = 0L
    private var dueAlert = false
    private var foreground = false
    private var sounding = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getLongExtra(EXTRA_OCCURRENCE_ID, 0L) ?: 0L
        val level = intent?.getStringExtra(EXTRA_LEVEL)
            ?.let { runCatching { ReminderLevel.valueOf(it) }.getOrNull() } ?: ReminderLevel.STRONG
        val content = intent?.getStringExtra(EXTRA_CONTENT).orEmpty().ifBlank { "提醒事项" }
        val stage = intent?.getStringExtra(EXTRA_STAGE)
            ?.let { runCatching { ReminderEscalationStage.valueOf(it) }.getOrNull() }
        val behavior = AlertPolicy.behaviorFor(level)
        when {
            id <= 0L -> Unit
            intent?.action == ACTION_START -> ring(id, content, level, behavior)
            intent?.action == ACTION_STAGE && stage != null -> escalate(id, content, level, behavior, stage)
        }
        // A start through startForegroundService must reach the foreground even when there was
        // nothing to play.
        if (!foreground && behavior.requiresForegroundService && id > 0L) {
            enterForeground(ReminderDueNotifier.preAlertNotificationId(id), notification(id, content, level, due = false))
        }
        if (!sounding) finish()
        return START_NOT_STICKY
    }

    private fun ring(id: Long, content: String, level: ReminderLevel, behavior: AlertBehavior) {
        silence()
        occurrenceId = id
        dueAlert = true
        if (behavior.requiresForegroundService) {
            enterForeground(
                ReminderDueNotifier.standaloneNotificationId(id),
                notification(id, content, level, due = true, ongoing = behavior.persistentNotification),
            )
        }
        ReminderDueNotifier.dismissPreAlert(this, id)
        val audioEnabled = ReminderAudioPreference.isEnabled(this)
        if (behavior.vibrates) vibrator.start(this)
        if (behavior.playsSound && audioEnabled) audioPlayer.startLoopingAlarm(this)
        if (behavior.speaks && audioEnabled) ttsSpeaker.speakReminder(this, content)
        if (behavior.vibrates || (audioEnabled && (behavior.playsSound || behavior.speaks))) {
            ActiveReminderStore.markRinging(this, id)
            keepAudible(behavior)
        }
    }

    private fun escalate(
        id: Long,
        content: String,
        level: ReminderLevel,
        behavior: AlertBehavior,
        stage: ReminderEscalationStage,
    ) {
        // A sounding due alert already plays every channel its level has; a late or another
        // occurrence's early stage leaves it as it is.
        if (dueAlert) return
        if (id != occurrenceId) silence()
        occurrenceId = id
        val audioEnabled = ReminderAudioPreference.isEnabled(this)
        val smallWindow = notification(id, content, level, due = false)
        if (behavior.requiresForegroundService) {
            enterForeground(ReminderDueNotifier.preAlertNotificationId(id), smallWindow)
        } else if (stage == ReminderEscalationStage.SMALL_WINDOW) {
            ReminderDueNotifier.post(this, ReminderDueNotifier.preAlertNotificationId(id), smallWindow)
        }
        val started = when (stage) {
            ReminderEscalationStage.VIBRATION -> behavior.vibrates.also { if (it) vibrator.start(this) }
            ReminderEscalationStage.SOUND -> (behavior.playsSound && audioEnabled)
                .also { if (it) audioPlayer.startLoopingAlarm(this) }
            ReminderEscalationStage.SPEECH -> (behavior.speaks && audioEnabled)
                .also { if (it) ttsSpeaker.speakReminder(this, content) }
            ReminderEscalationStage.BANNER, ReminderEscalationStage.SMALL_WINDOW -> false
        }
        if (started) keepAudible(behavior)
    }

    /** The sound stops by itself after maxAudibleDurationMillis; a wake lock holds the CPU till then. */
    private fun keepAudible(behavior: AlertBehavior) {
        sounding = true
        handler.removeCallbacks(audibleLimit)
        handler.postDelayed(audibleLimit, behavior.maxAudibleDurationMillis)
        if (wakeLock == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager?)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "prironia:reminder_alert")
                ?.apply { acquire(behavior.maxAudibleDurationMillis) }
        }
    }

    private fun silence() {
        sounding = false
        handler.removeCallbacks(audibleLimit)
        audioPlayer.stop()
        vibrator.stop()
        ttsSpeaker.stop()
        wakeLock?.let { lock -> if (lock.isHeld) lock.release() }
        wakeLock = null
        if (occurrenceId > 0L) ActiveReminderStore.markStopped(this, occurrenceId)
    }

    /**
     * Stops sounding and the service. The notification stays (keepsNotificationAfterSoundStops); the
     * notification actions and cancelling dismiss it.
     */
    private fun finish() {
        silence()
        if (foreground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
            foreground = false
        }
        occurrenceId = 0L
        dueAlert = false
        stopSelf()
    }

    private fun enterForeground(notificationId: Int, notification: Notification) {
        startForeground(notificationId, notification)
        foreground = true
    }

    private fun notification(
        id: Long,
        content: String,
        level: ReminderLevel,
        due: Boolean,
        ongoing: Boolean = false,
    ): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                ReminderDueNotifier.silentChannel(CHANNEL_ID, "响铃提醒", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        return ReminderDueNotifier.build(
            context = this,
            channelId = CHANNEL_ID,
            occurrenceId = id,
            title = if (due) "提醒到了" else "即将提醒",
            content = content,
            level = level,
            fullScreen = due && AlertPolicy.behaviorFor(level).opensFullScreen,
            ongoing = ongoing,
        )
    }

    override fun onDestroy() {
        silence()
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "reminder_alert_service"
        private const val ACTION_START = "com.prironia.app.action.START_REMINDER_ALERT"
        private const val ACTION_STAGE = "com.prironia.app.action.START_REMINDER_ESCALATION_STAGE"
        private const val EXTRA_OCCURRENCE_ID = "com.prironia.app.extra.ALERT_OCCURRENCE_ID"
        private const val EXTRA_CONTENT = "com.prironia.app.extra.ALERT_CONTENT"
        private const val EXTRA_LEVEL = "com.prironia.app.extra.ALERT_LEVEL"
        private const val EXTRA_STAGE = "com.prironia.app.extra.ALERT_STAGE"

        /** The instance in this process, so that stopping needs no service start. */
        @Volatile
        private var running: ReminderAlertService? = null

        /** WEAK plays nothing, so no service is started for it. */
        fun start(context: Context, id: Long, content: String, level: ReminderLevel, allowWithoutRepository: Boolean) {
            if (level == ReminderLevel.WEAK) return
            launch(context, Intent(context, ReminderAlertService::class.java).setAction(ACTION_START), id, content, level)
        }

        fun startPreAlert(context: Context, occurrenceId: Long, content: String, level: ReminderLevel, isDirectBootCandidate: Boolean) {
            startEscalationStage(context, occurrenceId, content, level, ReminderEscalationStage.SMALL_WINDOW, isDirectBootCandidate)
        }

        fun startEscalationStage(
            context: Context,
            occurrenceId: Long,
            content: String,
            level: ReminderLevel,
            stage: ReminderEscalationStage,
            isDirectBootCandidate: Boolean,
        ) {
            launch(
                context,
                Intent(context, ReminderAlertService::class.java)
                    .setAction(ACTION_STAGE)
                    .putExtra(EXTRA_STAGE, stage.name),
                occurrenceId,
                content,
                level,
            )
        }

        /** Only the occurrence that is sounding is stopped; with no service running nothing happens. */
        fun stop(context: Context, occurrenceId: Long) {
            val service = running ?: return
            onMain { if (service.occurrenceId == occurrenceId) service.finish() }
        }

        fun stopAll(context: Context) {
            val service = running ?: return
            onMain { service.finish() }
        }

        private fun launch(context: Context, intent: Intent, occurrenceId: Long, content: String, level: ReminderLevel) {
            intent.putExtra(EXTRA_OCCURRENCE_ID, occurrenceId)
                .putExtra(EXTRA_CONTENT, content)
                .putExtra(EXTRA_LEVEL, level.name)
            if (AlertPolicy.behaviorFor(level).requiresForegroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        private fun onMain(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
        }
    }
}
