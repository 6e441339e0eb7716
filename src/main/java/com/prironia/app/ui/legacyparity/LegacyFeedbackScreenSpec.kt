/*
 * Holds the feedback screen's title, five feedback type labels, three action labels and a
 * voiceMaxSeconds value of 60, all fixed in default().
 */
package com.prironia.app.ui.legacyparity

data class LegacyFeedbackScreenSpec(
    val title: String,
    val typeLabels: List<String>,
    val voiceMaxSeconds: Int,
    val actions: List<String>
) {
    companion object {
        fun default(): LegacyFeedbackScreenSpec = LegacyFeedbackScreenSpec(
            title = "意见反馈",
            typeLabels = listOf("问题反馈", "使用建议", "功能需求", "体验吐槽", "鼓励一下"),
            voiceMaxSeconds = 60,
            actions = listOf("开始语音描述", "结束录音", "提交反馈")
        )
    }
}
