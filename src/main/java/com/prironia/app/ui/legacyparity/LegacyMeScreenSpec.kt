/*
 * Holds the Me screen's four statistic labels and seventeen settings entry labels, both fixed
 * lists returned by default(). Unlike the other screen specs, it carries no title.
 */
package com.prironia.app.ui.legacyparity

data class LegacyMeScreenSpec(
    val statLabels: List<String>,
    val settingEntries: List<String>
) {
    companion object {
        /**
         * Some entries repeat other specs' titles, such as 意见反馈 and 家庭守护, but only as plain
         * strings with no link to those specs.
         */
        fun default(): LegacyMeScreenSpec = LegacyMeScreenSpec(
            statLabels = listOf("总数", "待办", "已完成", "已取消"),
            settingEntries = listOf(
                "提醒可靠性体检",
                "1分钟后台提醒自检",
                "默认提醒级别",
                "识别引擎",
                "系统语音识别",
                "语音引擎自检",
                "Vosk 语音模型",
                "账号同步",
                "崩溃诊断上报",
                "意见反馈",
                "删除账号",
                "关于提个醒",
                "家庭守护",
                "分享给朋友",
                "赞赏支持",
                "社区交流",
                "版本号"
            )
        )
    }
}
