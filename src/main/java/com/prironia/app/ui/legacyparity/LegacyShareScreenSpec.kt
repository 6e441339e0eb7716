/*
 * Describes a share screen as a title plus an ordered list of channel entries, each built from an
 * identifier string and display text. The companion's default() supplies the one preset: nine
 * channels under a fixed title.
 */
package com.prironia.app.ui.legacyparity

data class LegacyShareScreenSpec(
    val title: String,
    val channels: List<LegacyShareChannelSpec>
) {
    companion object {
        /**
         * Each call builds a new spec whose channels keep the order written here. Being data
         * classes with equal contents, two results compare equal.
         */
        fun default(): LegacyShareScreenSpec {
            return LegacyShareScreenSpec(
                title = "分享给朋友",
                channels = listOf(
                    LegacyShareChannelSpec("spouse", "分享给老公"),
                    LegacyShareChannelSpec("wife", "分享给老婆"),
                    LegacyShareChannelSpec("parents", "分享给爸妈"),
                    LegacyShareChannelSpec("elder", "分享给长辈"),
                    LegacyShareChannelSpec("family_group", "分享到家族群"),
                    LegacyShareChannelSpec("friend", "分享给朋友"),
                    LegacyShareChannelSpec("wechat", "微信好友"),
                    LegacyShareChannelSpec("moments", "朋友圈"),
                    LegacyShareChannelSpec("copy", "复制链接")
                )
            )
        }
    }
}
