/*
 * Lists the five tabs in display order, each with a key, a Chinese label and a symbol, and names
 * home as the start route; a new list is built on every call.
 */
package com.prironia.app.ui

import kotlin.jvm.JvmStatic

object PrironiaNativeShellSpec {
    @JvmStatic
    fun tabs(): List<PrironiaTab> = listOf(
        PrironiaTab("home", "首页", "⌂"),
        PrironiaTab("all", "所有", "☰"),
        PrironiaTab("create", "创建", "+"),
        PrironiaTab("today", "今天", "◷"),
        PrironiaTab("me", "我的", "◦")
    )

    @JvmStatic
    fun defaultRoute(): String = "home"
}
