/*
 * Holds the fixed texts and the recording limit that the reminder-creation screen shows, gathered
 * into one immutable value. Callers get the stock values from default() and read the fields
 * directly, since nothing here changes them after construction.
 */
package com.prironia.app.ui.create

data class CreateReminderScreenSpec(
    val exampleText: String,
    val confirmButtonLabel: String,
    val exampleButtonLabel: String,
    val voiceButtonLabel: String,
    val voiceButtonDescription: String,
    val voiceRecordingDescription: String,
    val voiceStoppingDescription: String,
    val voiceStopButtonLabel: String,
    val maxRecordingSeconds: Int,
    val statusLabels: Map<CreateReminderUiStatus, String>
) {
    companion object {
        /**
         * Builds a new instance on each call. Its statusLabels has an entry for all six
         * CreateReminderUiStatus values, so a lookup by any status finds a label. A spec built by
         * hand may leave out keys, and the map then returns null for those statuses.
         */
        fun default(): CreateReminderScreenSpec =
            CreateReminderScreenSpec(
                exampleText = "5分钟后提醒我关火",
                confirmButtonLabel = "确认，让提个醒记住",
                exampleButtonLabel = "试试：5分钟后提醒我关火",
                voiceButtonLabel = "麦克风",
                voiceButtonDescription = "正在准备语音识别",
                voiceRecordingDescription = "正在听…",
                voiceStoppingDescription = "正在整理文字",
                voiceStopButtonLabel = "说完了，开始识别",
                maxRecordingSeconds = 15,
                statusLabels = mapOf(
                    CreateReminderUiStatus.EMPTY to "等待输入",
                    CreateReminderUiStatus.READY_TO_CONFIRM to "识别成功",
                    CreateReminderUiStatus.NEEDS_MANUAL_TIME to "需要确认",
                    CreateReminderUiStatus.CREATING to "正在创建",
                    CreateReminderUiStatus.CREATED to "已创建",
                    CreateReminderUiStatus.ERROR to "创建失败"
                )
            )
    }
}
