/*
 * Holds the field labels and the cancel and confirm captions for a time picker; default() supplies
 * five fields.
 */
package com.prironia.app.ui.legacyparity

data class LegacyTimePickerSpec(
    val fields: List<String>,
    val cancelButton: String,
    val confirmButton: String,
) {
    companion object {
        fun default() = LegacyTimePickerSpec(
            fields = listOf("年", "月", "日", "时", "分"),
            cancelButton = "取消",
            confirmButton = "确定",
        )
    }
}
