/*
 * Account details whose text fields default to empty strings and whose age defaults to null.
 */
package com.prironia.app.nativeops

data class NativeAccountProfile(
    val phone: String = "",
    val nickname: String = "",
    val wechat: String = "",
    val email: String = "",
    val gender: String = "",
    val age: Int? = null,
)
