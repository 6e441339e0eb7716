/*
 * Builds the promotional share text that ends with a download URL.
 */
package com.prironia.app.nativeops

object NativeShareContent {
    fun defaultText(baseUrl: String = "https://www.reminder-app.example"): String {
        val normalizedBaseUrl = baseUrl.trim().trimEnd('/')
        return "我在用提个醒 Tigexing，一句话创建提醒，不让遗忘成为遗憾。下载地址：$normalizedBaseUrl"
    }

    fun linkText(url: String): String =
        "我在用提个醒 Tigexing，一句话创建提醒，不让遗忘成为遗憾。下载地址：$url"
}
