package com.prironia.app.nativeops

data class NativeFamilyResult(
    val ok: Boolean,
    val message: String,
    val families: List<NativeFamily> = emptyList(),
)
