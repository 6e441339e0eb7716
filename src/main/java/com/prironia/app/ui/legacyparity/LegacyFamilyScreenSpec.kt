/*
 * Holds the family screen's title and its two primary action labels, both set as literals by
 * default().
 */
package com.prironia.app.ui.legacyparity

data class LegacyFamilyScreenSpec(
    val title: String,
    val primaryActions: List<String>
) {
    companion object {
        fun default(): LegacyFamilyScreenSpec = LegacyFamilyScreenSpec(
            title = "家庭守护",
            primaryActions = listOf("创建家庭", "输入邀请码")
        )
    }
}
