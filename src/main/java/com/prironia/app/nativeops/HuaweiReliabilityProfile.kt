/*
 * Built by HuaweiReliabilityPolicy.profile; non-Huawei devices get all flags false and a null
 * version.
 */
package com.prironia.app.nativeops

data class HuaweiReliabilityProfile(
    val isHuaweiFamily: Boolean,
    val harmonyMajorVersion: Int?,
    val requiresManualAutostart: Boolean,
    val usesSystemManagedStartup: Boolean,
)
