/*
 * Derives the device's reliability profile from build fields and a system property, and remembers
 * whether the user has confirmed manual autostart. Each query calls profile() again, re-reading
 * those values instead of caching them.
 */
package com.prironia.app.nativeops

import android.content.Context
import android.os.Build

object VendorReliabilityState {
    private const val PREFS = "vendor_reliability_state"
    private const val KEY_AUTOSTART_CONFIRMED = "autostart_confirmed"

    fun profile(): HuaweiReliabilityProfile =
        HuaweiReliabilityPolicy.profile(
            manufacturer = Build.MANUFACTURER.orEmpty(),
            brand = Build.BRAND.orEmpty(),
            display = Build.DISPLAY.orEmpty(),
            incremental = Build.VERSION.INCREMENTAL.orEmpty(),
            platformVersion = readSystemProperty("hw_sc.build.platform.version"),
        )

    fun isHuaweiFamily(): Boolean = profile().isHuaweiFamily

    fun usesSystemManagedStartup(): Boolean = profile().usesSystemManagedStartup

    fun requiresManualAutostart(): Boolean = profile().requiresManualAutostart

    /**
     * Devices that don't need manual autostart count as confirmed. Otherwise the stored flag
     * decides, and it stays false until markAutostartConfirmed sets it.
     */
    fun isAutostartConfirmed(context: Context): Boolean =
        !requiresManualAutostart() || context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTOSTART_CONFIRMED, false)

    fun markAutostartConfirmed(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AUTOSTART_CONFIRMED, true)
            .apply()
    }

    /**
     * SystemProperties is reached by reflection. Any failure, or a result that is not a String,
     * yields an empty string instead of throwing.
     */
    private fun readSystemProperty(name: String): String = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as? String
    }.getOrNull().orEmpty()
}
