/*
 * Builds a JSON diagnostic of the app build, the device and six permission states, and uploads a
 * feedback payload with it under the stored auth token. `send` takes the diagnostic as a parameter
 * instead of building its own, so the object a caller shows the user, nonce included, can be the
 * same one that is uploaded.
 */
package com.prironia.app.ui.feedback

import android.content.Context
import android.os.Build
import com.prironia.app.BuildConfig
import com.prironia.app.nativeops.NativeAuthStore
import com.prironia.app.nativeops.NativeFeedbackClient
import com.prironia.app.nativeops.NativeFeedbackPayload
import com.prironia.app.nativeops.NativePermissionSnapshot
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 反馈上传：内容经 /api/feedback 发送，附带本机诊断信息；诊断码（nonce）供用户与客服对照。
object BugReportClient {
    /**
     * Each call makes a new nonce. It is the first 8 characters of a random UUID string, which
     * come before its first hyphen and so are hex digits, upper-cased. `created_at` is in epoch
     * milliseconds.
     */
    fun collectLocalDiagnostic(context: Context): JSONObject {
        // Permissions are read once per call, and only each entry's `ok` flag goes into the JSON.
        val permissions = NativePermissionSnapshot.read(context)
        return JSONObject()
            .put("nonce", UUID.randomUUID().toString().take(8).uppercase())
            .put("created_at", System.currentTimeMillis())
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("app_build", BuildConfig.VERSION_CODE)
            .put("android_sdk", Build.VERSION.SDK_INT)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put(
                "permissions",
                JSONObject()
                    .put("notification", permissions.notification.ok)
                    .put("microphone", permissions.microphone.ok)
                    .put("exact_alarm", permissions.exactAlarm.ok)
                    .put("battery", permissions.battery.ok)
                    .put("overlay", permissions.overlay.ok)
                    .put("full_screen", permissions.fullScreen.ok),
            )
    }

    /** Throws when the upload fails. The feedback endpoint has no field for title, mode or voice source. */
    suspend fun send(
        context: Context,
        title: String,
        content: String,
        contact: String,
        mode: String,
        feedbackType: String,
        voiceDurationSeconds: Int,
        voiceEngine: String,
        voiceSource: String,
        diagnostic: JSONObject,
    ) {
        // The caller suspends while the blocking upload runs on the IO dispatcher, so `send` can
        // be called from a main-thread coroutine.
        withContext(Dispatchers.IO) {
            // The diagnostic goes in as its serialized JSON string, not as a nested object. The
            // token is read at send time, so a later login or logout takes effect on the next
            // upload.
            val payload = NativeFeedbackPayload(content, contact, feedbackType, voiceDurationSeconds, voiceEngine, diagnostic.toString())
            NativeFeedbackClient().submit(NativeAuthStore.authToken(context), payload)
        }
    }
}
