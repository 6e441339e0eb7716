/*
 * Supplies the fixed, ordered list of share targets offered to the user.
 */
package com.prironia.app.nativeops

object NativeShareChannels {
    fun legacyChannels(): List<NativeShareChannel> = listOf(
        NativeShareChannel(key = "spouse", label = "分享给老公"),
        NativeShareChannel(key = "wife", label = "分享给老婆"),
        NativeShareChannel(key = "parents", label = "分享给爸妈"),
        NativeShareChannel(key = "elder", label = "分享给长辈"),
        NativeShareChannel(key = "family_group", label = "分享到家族群"),
        NativeShareChannel(key = "friend", label = "分享给朋友"),
        NativeShareChannel(key = "wechat", label = "微信好友"),
        NativeShareChannel(key = "moments", label = "朋友圈"),
        NativeShareChannel(key = "copy", label = "复制链接", usesSystemShare = false, usesClipboard = true),
    )
}
