/*
 * Uploads the local reminder items through a sync service on the IO dispatcher, using the stored
 * auth token, and turns the outcome into a NativeReminderSyncResult with a user-facing message. A
 * blank token returns at once without calling the client. A success reports the uploaded count,
 * the remote count and the latest server version. An auth-expired failure clears the stored
 * session, and any other failure gives a generic retry message.
 */
package com.prironia.app.nativeops

import android.content.Context
import com.prironia.app.data.ReminderRepositoryItem
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NativeReminderSyncCenter {
    suspend fun sync(
        context: Context,
        items: List<ReminderRepositoryItem>,
        client: NativeReminderSyncService = NativeReminderSyncClient(),
        timezone: String = TimeZone.getDefault().id.ifBlank { "Asia/Shanghai" },
    ): NativeReminderSyncResult = withContext(Dispatchers.IO) {
        val token = NativeAuthStore.authToken(context)
        if (token.isBlank()) {
            return@withContext NativeReminderSyncResult(ok = false, message = "请先登录后再同步提醒")
        }

        runCatching {
            client.sync(
                token = token,
                items = items,
                timezone = timezone,
            )
        }.fold(
            onSuccess = { result ->
                NativeReminderSyncResult(
                    ok = true,
                    message = "已同步 ${result.uploadedCount} 条本机提醒，云端最新 ${result.remoteCount} 条",
                    uploadedCount = result.uploadedCount,
                    remoteCount = result.remoteCount,
                    latestServerVersion = result.latestServerVersion,
                )
            },
            onFailure = { error ->
                if (error is NativeReminderSyncAuthExpiredException) {
                    // Clearing the session here means the user must sign in again before the next
                    // sync can get past the token check.
                    NativeAuthSessionStore.clear(context)
                    NativeReminderSyncResult(ok = false, message = "登录已过期，请重新登录后同步提醒")
                } else {
                    NativeReminderSyncResult(ok = false, message = "同步失败，请稍后重试")
                }
            },
        )
    }
}
