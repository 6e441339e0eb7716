/*
 * Receives the WeChat authorization deep link, pulls a handoff code from it, exchanges that code
 * for a session off the main thread and stores the session. Both creation and new intents go
 * through handle. Codes that NativeAuthSessionStore.markHandoffIfNew rejects are never exchanged.
 * Each path in handle ends in openNativeShell, which returns to PrironiaNativeActivity and
 * finishes this activity.
 */
package com.prironia.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.prironia.app.nativeops.NativeAuthSessionStore
import com.prironia.app.nativeops.NativeWechatAuthClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeWechatAuthCallbackActivity : ComponentActivity() {
    private val authClient = NativeWechatAuthClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see this link rather than the
        // one that first launched the activity.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        val handoffCode = handoffCodeFrom(intent?.data)
        if (handoffCode.isBlank()) {
            Toast.makeText(this, "微信授权返回缺少登录凭证", Toast.LENGTH_SHORT).show()
            openNativeShell()
            return
        }
        // When markHandoffIfNew returns false, the exchange is skipped and the user goes straight
        // back to the shell.
        if (!NativeAuthSessionStore.markHandoffIfNew(this, handoffCode)) {
            openNativeShell()
            return
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns any exception from exchange into a failed Result, so the
                // coroutine still reaches openNativeShell instead of crashing.
                runCatching { authClient.exchange(handoffCode) }
            }
            // This runs back on the main thread after withContext, and the session is persisted
            // only on success.
            result.getOrNull()?.let { session ->
                NativeAuthSessionStore.persist(this@NativeWechatAuthCallbackActivity, session)
                Toast.makeText(this@NativeWechatAuthCallbackActivity, "微信登录成功", Toast.LENGTH_SHORT).show()
            }
            result.exceptionOrNull()?.let {
                Toast.makeText(this@NativeWechatAuthCallbackActivity, "微信登录失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
            openNativeShell()
        }
    }

    // Accepts only tigexing://auth/wechat?handoff_code=...
    private fun handoffCodeFrom(uri: Uri?): String {
        if (uri == null) return ""
        if (uri.scheme != "tigexing") return ""
        if (uri.host != "auth") return ""
        if (uri.path != "/wechat") return ""
        // A missing parameter gives an empty string. Trimming turns a whitespace-only code into an
        // empty one, which handle then rejects as blank.
        return uri.getQueryParameter("handoff_code").orEmpty().trim()
    }

    private fun openNativeShell() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing PrironiaNativeActivity in the task and
        // hands it this intent through onNewIntent.
        startActivity(
            Intent(this, PrironiaNativeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
        finish()
    }
}
