/*
 * Describes the create-task screen's fixed text and option lists. default() fills each field with
 * literal strings, except timePickerFields, which it takes from LegacyTimePickerSpec.default().
 */
package com.prironia.app.ui.legacyparity

data class LegacyCreateScreenSpec(
    val title: String,
    val voiceTitle: String,
    val inputHint: String,
    val fieldLabels: List<String>,
    val confirmButton: String,
    val timePickerFields: List<String>,
    val repeatOptions: List<String>,
    val levelOptions: List<String>
) {
    companion object {
        /**
         * Each call builds a new instance, so timePickerFields always matches what
         * LegacyTimePickerSpec.default() returns at call time.
         */
        fun default(): LegacyCreateScreenSpec = LegacyCreateScreenSpec(
            title = "创建任务",
            voiceTitle = "15 秒内说清一件事",
            inputHint = "语音会转成这里的文字，也可手动修改",
            fieldLabels = listOf("事项名称", "提醒时间", "重复规则", "提醒对象", "提醒级别"),
            confirmButton = "确认，让提个醒记住",
            timePickerFields = LegacyTimePickerSpec.default().fields,
            repeatOptions = listOf("单次", "每天", "每周", "每月"),
            levelOptions = listOf("强提醒", "中提醒", "弱提醒")
        )
    }
}
