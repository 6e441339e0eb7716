/*
 * Sends the user to the system settings screen that the reminder reliability plan picks next, and
 * offers one helper for each kind of setting: notifications, full-screen intents, exact alarms,
 * battery, overlay, autostart, app details and voice input. Each helper builds an ordered list of
 * candidate intents, from the most specific screen to the general one, and every list ends with
 * the app details screen. Each list goes to openFirstResolvable, which starts the first candidate
 * that both resolves and launches. It then shows the helper's guidance toast, or a shared fallback
 * toast when no candidate opened.
 */
package com.prironia.app.nativeops

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

object NativeReliabilitySettingsLauncher {
    /**
     * Asks ReliabilityPermissionPlan for the next step, using the snapshot's flags and whether
     * vendor autostart is required and already confirmed. It then opens the matching screen and
     * returns the action so the caller knows which step it tried.
     */
    internal fun advancePermissionSetup(activity: Activity, snapshot: NativePermissionSnapshot): ReliabilityPermissionAction {
        val action = ReliabilityPermissionPlan.next(
            flags = snapshot.flags(),
            requiresVendorAutostart = snapshot.requiresVendorAutostart,
            vendorAutostartConfirmed = snapshot.vendorAutostart.ok,
        )
        when (action) {
            ReliabilityPermissionAction.REQUEST_RUNTIME -> {
                // A false result from the runtime requester falls back to the notification
                // settings screen, so this step still takes the user somewhere.
                if (!NativeRuntimePermissionRequester.requestCorePermissions(activity)) {
                    openNotificationSettings(activity)
                }
            }
            ReliabilityPermissionAction.OPEN_EXACT_ALARM -> openExactAlarmSettings(activity)
            ReliabilityPermissionAction.OPEN_BATTERY -> openBatterySettings(activity)
            ReliabilityPermissionAction.OPEN_OVERLAY -> openOverlaySettings(activity)
            ReliabilityPermissionAction.OPEN_FULL_SCREEN -> openFullScreenIntentSettings(activity)
            ReliabilityPermissionAction.OPEN_AUTOSTART -> openAutostartSettings(activity)
            // When every step is done, no screen opens; the user only sees a toast telling them to
            // run the one-minute self-check.
            ReliabilityPermissionAction.COMPLETE -> {
                Toast.makeText(activity.applicationContext, "提醒权限已全部配置，请运行 1 分钟自检", Toast.LENGTH_LONG).show()
            }
        }
        return action
    }

    fun openNotificationSettings(context: Context) {
        openFirstResolvable(
            context,
            listOf(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                appDetailsIntent(context),
            ),
            "请在系统设置中允许通知、横幅和锁屏提醒",
        )
    }

    fun openFullScreenIntentSettings(context: Context) {
        val intents = buildList {
            // The per-app full-screen intent screen exists only from API 34. On older devices the
            // list starts at notification settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                add(
                    Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                        .setData(Uri.parse("package:${context.packageName}")),
                )
            }
            add(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
            add(appDetailsIntent(context))
        }
        openFirstResolvable(context, intents, "请在系统设置中允许全屏提醒和锁屏显示")
    }

    fun openExactAlarmSettings(context: Context) {
        val intents = buildList {
            // The exact-alarm request screen exists from API 31. Below that, only the app details
            // screen is tried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        .setData(Uri.parse("package:${context.packageName}")),
                )
            }
            add(appDetailsIntent(context))
        }
        openFirstResolvable(context, intents, "请在系统设置中允许精确闹钟")
    }

    fun openBatterySettings(context: Context) {
        // Candidates go from the per-app exemption prompt to the general optimization list, then
        // to battery saver, then to app details.
        val intents = listOf(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${context.packageName}")),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS),
            appDetailsIntent(context),
        )
        openFirstResolvable(context, intents, "请将提个醒设置为不优化或无限制")
    }

    fun openOverlaySettings(context: Context) {
        val intents = listOf(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                .setData(Uri.parse("package:${context.packageName}")),
            appDetailsIntent(context),
        )
        openFirstResolvable(context, intents, "请允许悬浮窗；鸿蒙还需在其他权限中允许后台弹窗")
    }

    fun openAutostartSettings(context: Context) {
        val intents = buildList {
            // These explicit vendor components are tried in the order listed. Any that are not
            // installed fail resolveActivity and are skipped.
            add(componentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            add(componentIntent("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"))
            add(componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
            add(componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
            // The vendor manager's launch intent is added only when the package manager returns
            // one.
            context.packageManager.getLaunchIntentForPackage("com.huawei.systemmanager")?.let(::add)
            add(appDetailsIntent(context))
        }
        openFirstResolvable(context, intents, "请在应用启动管理中搜索提个醒，改为手动管理并允许三项启动权限")
    }

    fun openAppSettings(context: Context) {
        openFirstResolvable(context, listOf(appDetailsIntent(context)), "请检查通知、权限、电池和自启动设置")
    }

    fun openVoiceInputSettings(context: Context) {
        val intents = listOf(
            Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
            Intent(Settings.ACTION_LOCALE_SETTINGS),
            appDetailsIntent(context),
        )
        openFirstResolvable(context, intents, "请下载中文语音包，或切换可用的系统语音识别服务")
    }

    private fun openFirstResolvable(context: Context, intents: List<Intent>, toastText: String) {
        val appContext = context.applicationContext
        // FLAG_ACTIVITY_NEW_TASK is needed because activities are started from the application
        // context, not from an activity. addFlags changes the caller's intents in place. The
        // filter checks every candidate before firstOrNull walks the remaining ones, so a
        // candidate that resolves but throws on start falls through to the next one. For example,
        // on API 30 the exact-alarm list holds only app details, and that screen opens if it
        // resolves.
        val opened = intents
            .map { intent -> intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            .filter { intent -> intent.resolveActivity(appContext.packageManager) != null }
            .firstOrNull { intent -> tryStartActivity(appContext, intent) }

        if (opened != null) {
            Toast.makeText(appContext, toastText, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(appContext, "无法打开系统设置，请手动进入应用设置", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Any exception thrown by startActivity becomes false, which lets openFirstResolvable move on
     * to the next candidate.
     */
    private fun tryStartActivity(context: Context, intent: Intent): Boolean {
        return runCatching {
            context.startActivity(intent)
        }.isSuccess
    }

    private fun appDetailsIntent(context: Context): Intent {
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
    }

    /**
     * Builds an explicit intent with no action, aimed at one named activity.
     */
    private fun componentIntent(packageName: String, className: String): Intent {
        return Intent().setComponent(ComponentName(packageName, className))
    }
}
