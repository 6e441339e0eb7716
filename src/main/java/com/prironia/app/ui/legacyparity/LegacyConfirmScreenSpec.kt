/*
 * Holds the confirm-reminder screen's fixed text: a title, a summary heading and three action
 * labels, all set by default().
 */
package com.prironia.app.ui.legacyparity

data class LegacyConfirmScreenSpec(
    val title: String,
    val summaryTitle: String,
    val actions: List<String>
) {
    companion object {
        fun default(): LegacyConfirmScreenSpec = LegacyConfirmScreenSpec(
            title = "确认提醒",
            summaryTitle = "我已经记住了",
            actions = listOf("重说", "改时间", "确认")
        )
    }
}
