/*
 * Describes one family group. Every field has a default.
 */
package com.prironia.app.nativeops

data class NativeFamily(
    val id: Int = 0,
    val name: String = "",
    val inviteCode: String = "",
    val myRole: String = "",
    val members: List<NativeFamilyMember> = emptyList(),
    val createdAt: String = "",
)
