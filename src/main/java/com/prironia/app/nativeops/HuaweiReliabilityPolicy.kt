/*
 * Turns build identifiers into a reliability profile: manufacturer or brand decides Huawei or
 * Honor family membership, then regex parsers extract a Harmony major version, and a major of 5 or
 * more marks startup as system-managed rather than needing manual autostart.
 */
package com.prironia.app.nativeops

object HuaweiReliabilityPolicy {
    fun profile(
        manufacturer: String,
        brand: String,
        display: String,
        incremental: String,
        platformVersion: String,
    ): HuaweiReliabilityProfile {
        val identifiers = listOf(manufacturer, brand)
        val isHuaweiFamily = identifiers.any {
            it.equals("HUAWEI", ignoreCase = true) ||
                it.equals("HONOR", ignoreCase = true)
        }
        if (!isHuaweiFamily) {
            return HuaweiReliabilityProfile(
                isHuaweiFamily = false,
                harmonyMajorVersion = null,
                requiresManualAutostart = false,
                usesSystemManagedStartup = false,
            )
        }

        // Sources are tried in order and the first non-null result wins, so a platform version
        // such as "5.0.1" (giving 5) takes precedence over any name in display.
        val harmonyMajor = parsePlatformMajor(platformVersion)
            ?: parseNamedHarmonyMajor(display)
            ?: parseNamedHarmonyMajor(incremental)
            ?: parseHuaweiSoftwareMajor(display)
            ?: parseHuaweiSoftwareMajor(incremental)
        // A version that cannot be parsed counts as below 5, so manual autostart is then required.
        val usesSystemManagedStartup = harmonyMajor != null && harmonyMajor >= 5
        return HuaweiReliabilityProfile(
            isHuaweiFamily = true,
            harmonyMajorVersion = harmonyMajor,
            requiresManualAutostart = !usesSystemManagedStartup,
            usesSystemManagedStartup = usesSystemManagedStartup,
        )
    }

    private fun parsePlatformMajor(value: String): Int? =
        Regex("""^\s*(\d+)(?:\.|$)""").find(value)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()

    private fun parseNamedHarmonyMajor(value: String): Int? =
        Regex("""(?:Open)?Harmony(?:OS)?[-\s]*(\d+)""", RegexOption.IGNORE_CASE)
            .find(value)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()

    /**
     * Needs a model-style token, a single digit from 4 to 9, then a dot; for example "ALN-AL00
     * 4.2.0" gives 4.
     */
    private fun parseHuaweiSoftwareMajor(value: String): Int? =
        Regex("""\b[A-Z]{2,}-[A-Z0-9]+D?\s+([4-9])\.""", RegexOption.IGNORE_CASE)
            .find(value)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
}
