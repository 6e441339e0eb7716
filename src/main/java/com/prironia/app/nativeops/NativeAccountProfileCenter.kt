/*
 * Runs profile loading, profile edits and password changes on the IO dispatcher, each needing a
 * current session from NativeAuthSessionStore whose token goes to a NativeAccountProfileService.
 * After a successful update, the server-returned profile is written back into the session and the
 * saved login, keeping the stored password. A successful password change re-saves the login with
 * the session's phone and nickname. Failures are returned as NativeAccountProfileResult messages
 * instead of being thrown.
 */
package com.prironia.app.nativeops

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 账号资料仓库：先请求云端资料，失败才使用本机保存的资料，并在同步成功后更新会话与登录凭据。
object NativeAccountProfileCenter {
    /**
     * The client defaults to the HTTP client, so any NativeAccountProfileService can be passed in;
     * with no session it returns false and no profile.
     */
    suspend fun load(context: Context, client: NativeAccountProfileService = NativeAccountProfileClient()): NativeAccountProfileResult = withContext(Dispatchers.IO) {
        val session = NativeAuthSessionStore.current(context) ?: return@withContext NativeAccountProfileResult(false, "请先登录")
        runCatching { client.load(session.token) }.fold(
            onSuccess = { NativeAccountProfileResult(true, "个人信息已加载", it) },
            onFailure = {
                // 云端读取失败时返回会话中的本机资料。
                NativeAccountProfileResult(
                    false,
                    "暂时无法读取云端资料，已显示本机信息",
                    NativeAccountProfile(session.phone, session.nickname),
                )
            },
        )
    }

    suspend fun update(context: Context, profile: NativeAccountProfile, client: NativeAccountProfileService = NativeAccountProfileClient()): NativeAccountProfileResult = withContext(Dispatchers.IO) {
        // Validation runs before the session lookup, so invalid input reports the validator's
        // message even when no one is logged in.
        val validation = NativeAccountProfileValidator.validate(profile)
        if (!validation.ok) return@withContext NativeAccountProfileResult(false, validation.message)
        val session = NativeAuthSessionStore.current(context) ?: return@withContext NativeAccountProfileResult(false, "请先登录")
        // Any exception from client.update, including the IllegalStateException raised for HTTP
        // errors, becomes a failure whose text is the exception message, or a retry hint when that
        // is blank.
        runCatching { client.update(session.token, profile) }.fold(
            onSuccess = { updated ->
                // 用云端确认过的资料同步会话和本机记住的凭据。
                NativeAuthSessionStore.persist(context, session.copy(nickname = updated.nickname, phone = updated.phone))
                val credentials = NativeSavedLoginStore.read(context)
                NativeSavedLoginStore.save(context, updated.phone, credentials.password, updated.nickname)
                NativeAccountProfileResult(true, "个人信息已更新", updated)
            },
            onFailure = { NativeAccountProfileResult(false, "更新失败：${it.message.orEmpty().ifBlank { "请稍后重试" }}") },
        )
    }

    suspend fun changePassword(
        context: Context,
        currentPassword: String,
        newPassword: String,
        client: NativeAccountProfileService = NativeAccountProfileClient(),
    ): NativeAccountProfileResult = withContext(Dispatchers.IO) {
        val validation = NativeAccountProfileValidator.validatePassword(currentPassword, newPassword)
        if (!validation.ok) return@withContext NativeAccountProfileResult(false, validation.message)
        val session = NativeAuthSessionStore.current(context) ?: return@withContext NativeAccountProfileResult(false, "请先登录")
        // Credentials are re-saved from the session's phone and nickname, not from a fresh
        // profile; a blank error message falls back to asking the user to check the current
        // password.
        runCatching { client.changePassword(session.token, currentPassword, newPassword) }.fold(
            onSuccess = {
                // 密码修改成功后同步更新本机保存的密码。
                NativeSavedLoginStore.save(context, session.phone, newPassword, session.nickname)
                NativeAccountProfileResult(true, "密码已更新")
            },
            onFailure = { NativeAccountProfileResult(false, "密码更新失败：${it.message.orEmpty().ifBlank { "请检查当前密码" }}") },
        )
    }
}
