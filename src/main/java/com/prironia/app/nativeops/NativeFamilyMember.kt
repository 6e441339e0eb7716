package com.prironia.app.nativeops

data class NativeFamilyMember(
    val userId: Int = 0,
    val nickname: String = "",
    val role: String = "",
)
