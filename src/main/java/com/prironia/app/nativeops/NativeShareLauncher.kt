/*
 * Turns share text into a system chooser or a clipboard entry. resolveShareText runs on the IO
 * dispatcher. When the user has an auth token, it asks a NativeShareLinkCreator for a personal
 * link; otherwise it falls back to the generic download text. launch and launchChannel then
 * deliver the text, using the generic message when none is passed in, so resolving first is what
 * puts a personal link into the share.
 */
package com.prironia.app.nativeops

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NativeShareLauncher {
    fun shareIntent(text: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }

    suspend fun resolveShareText(
        context: Context,
        channel: String = "android_native",
        scope: String = "friend",
        client: NativeShareLinkCreator = NativeShareLinkClient(),
    ): String = withContext(Dispatchers.IO) {
        val fallbackText = NativeShareContent.defaultText()
        val authToken = NativeAuthStore.authToken(context)
        // With no token, no link request is made and the generic text is returned directly.
        if (authToken.isBlank()) {
            return@withContext fallbackText
        }
        runCatching {
            val link = client.create(
                token = authToken,
                channel = channel,
                scope = scope,
            )
            NativeShareContent.linkText(link.url)
        }.getOrElse { fallbackText }
    }

    fun launch(
        context: Context,
        text: String = NativeShareContent.defaultText(),
    ) {
        launchChannel(context, "android_native", text)
    }

    fun launchChannel(
        context: Context,
        channel: String,
        text: String = NativeShareContent.defaultText(),
    ): NativeShareLaunchResult =
        if (channel == "copy") {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(ClipData.newPlainText("提个醒分享链接", text))
            NativeShareLaunchResult.COPIED
        } else {
            context.startActivity(Intent.createChooser(shareIntent(text), "分享提个醒"))
            NativeShareLaunchResult.SHARED
        }
}
