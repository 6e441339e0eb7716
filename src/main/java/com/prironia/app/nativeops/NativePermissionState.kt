package com.prironia.app.nativeops

/** 权限状态带上 UI 文字（“已开启 / 需设置”）。 */
data class NativePermissionState(
    val ok: Boolean,
    val state: String
)
