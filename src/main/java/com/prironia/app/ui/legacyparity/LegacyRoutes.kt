/*
 * Holds five fixed routes, exposing them both as an ordered tab list and as a map indexed by key.
 */
package com.prironia.app.ui.legacyparity

object LegacyRoutes {
    val Home = LegacyRoute("home", "提个醒", "首页")
    val All = LegacyRoute("list", "所有提醒", "所有")
    val Create = LegacyRoute("voice", "创建任务", "创建")
    val Today = LegacyRoute("today", "今天", "今天")
    val Me = LegacyRoute("settings", "我的", "我的")

    /**
     * Must stay above primaryRoutes, since object properties initialize in order and associateBy
     * would otherwise read null.
     */
    val bottomTabs: List<LegacyRoute> = listOf(Home, All, Create, Today, Me)

    val primaryRoutes: Map<String, LegacyRoute> = bottomTabs.associateBy { it.key }

    /**
     * Unknown keys fall back to Home, so routeFor("missing") yields Home rather than null.
     */
    fun routeFor(key: String): LegacyRoute {
        return primaryRoutes[key] ?: Home
    }
}
