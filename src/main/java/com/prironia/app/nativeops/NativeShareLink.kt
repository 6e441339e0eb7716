/*
 * Holds a share link from the server. resolveShareText reads only url, and the other fields
 * default to empty.
 */
package com.prironia.app.nativeops

data class NativeShareLink(
    val url: String,
    val inviteUrl: String = "",
    val shareCode: String = "",
)
