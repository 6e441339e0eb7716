/*
 * Reads the app's permission and background-run state from Android system services into one
 * immutable snapshot, where each entry pairs a boolean with a display label. read() runs every
 * check once. It turns API-level gaps and service failures into fixed results, and it asks
 * VendorReliabilityState for the vendor autostart flags. flags() passes on the six core booleans
 * for reliability logic. requiredStates() lists the states a caller should require.
 */
package com.prironia.app.nativeops

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * 底层权限读取汇总。
 *
 * 系统 API 的异常捕获与低版本兼容判断集中在这里处理。
 */
data class NativePermissionSnapshot(
    val notification: NativePermissionState,
    val microphone: NativePermissionState,
    val exactAlarm: NativePermissionState,
    val battery: NativePermissionState,
    val overlay: NativePermissionState,
    val fullScreen: NativePermissionState,
    val vendorAutostart: NativePermissionState,
    val requiresVendorAutostart: Boolean,
    val isHuaweiFamily: Boolean,
    val usesSystemManagedStartup: Boolean
) {
    /**
     * Drops the display labels and the vendor autostart state, keeping only the six ok values.
     */
    internal fun flags(): ReliabilityPermissionFlags {
        return ReliabilityPermissionFlags(
            notification = notification.ok,
            microphone = microphone.ok,
            exactAlarm = exactAlarm.ok,
            battery = battery.ok,
            overlay = overlay.ok,
            fullScreen = fullScreen.ok
        )
    }

    /**
     * Always returns the six core states in a fixed order. A seventh entry is added only when
     * requiresVendorAutostart is true, so callers that check every entry ignore autostart on other
     * devices.
     */
    fun requiredStates(): List<NativePermissionState> {
        return buildList {
            addAll(listOf(notification, microphone, exactAlarm, battery, overlay, fullScreen))
            if (requiresVendorAutostart) {
                add(vendorAutostart)
            }
        }
    }

    companion object {
        fun read(context: Context): NativePermissionSnapshot {
            val appContext = context.applicationContext
            val notificationManager =
                appContext.getSystemService(NotificationManager::class.java)
            // Notifications count as enabled only when the app-wide switch is on and, from API 33,
            // POST_NOTIFICATIONS is also granted. A missing NotificationManager yields false.
            val notification = (notificationManager?.areNotificationsEnabled() ?: false) &&
                (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        ContextCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED
                    )
            val microphone = ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            val alarmManager = appContext.getSystemService(AlarmManager::class.java)
            // Below API 31, exact alarms need no special access, so this is true. From API 31, a
            // null AlarmManager gives false.
            val exactAlarm = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                alarmManager?.canScheduleExactAlarms() == true
            // Below API 23 there is no battery optimization, so this counts as granted. A missing
            // PowerManager or a thrown exception yields false instead of failing the whole read.
            val battery = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                true
            } else {
                runCatching {
                    appContext.getSystemService(PowerManager::class.java)
                        ?.isIgnoringBatteryOptimizations(appContext.packageName)
                        ?: false
                }.getOrDefault(false)
            }
            val overlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.canDrawOverlays(appContext)
            // Full-screen intent access is restricted only from API 34, so earlier versions count
            // as granted. A missing manager or a failed call reports false.
            val fullScreen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                runCatching { notificationManager?.canUseFullScreenIntent() ?: false }
                    .getOrDefault(false)
            } else {
                true
            }
            val vendorProfile = VendorReliabilityState.profile()
            val requiresVendorAutostart = vendorProfile.requiresManualAutostart
            return NativePermissionSnapshot(
                notification = notification.state(),
                microphone = microphone.state(),
                exactAlarm = exactAlarm.state(),
                battery = battery.state(),
                overlay = overlay.state(),
                fullScreen = fullScreen.state(),
                vendorAutostart = VendorReliabilityState.isAutostartConfirmed(appContext).state(),
                requiresVendorAutostart = requiresVendorAutostart,
                isHuaweiFamily = vendorProfile.isHuaweiFamily,
                usesSystemManagedStartup = vendorProfile.usesSystemManagedStartup
            )
        }

        /**
         * Maps a result to its UI label. For example, false becomes ok = false with the label
         * "需设置".
         */
        private fun Boolean.state(): NativePermissionState = NativePermissionState(
            ok = this,
            state = if (this) "已开启" else "需设置"
        )
    }
}
