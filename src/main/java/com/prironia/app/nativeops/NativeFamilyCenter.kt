/*
 * Runs family-group calls on the IO dispatcher and turns each outcome into a NativeFamilyResult
 * with a success flag and a message, instead of throwing. Each public function hands its service
 * call to withFamilyToken, which reads the stored token, stops early without one, and maps
 * failures. The service defaults to a new NativeFamilyClient on each call but can be replaced by
 * passing another.
 */
package com.prironia.app.nativeops

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NativeFamilyCenter {
    suspend fun loadFamilies(
        context: Context,
        service: NativeFamilyService = NativeFamilyClient(),
    ): NativeFamilyResult = withFamilyToken(context) { token ->
        val families = service.listFamilies(token)
        NativeFamilyResult(true, "已加载 ${families.size} 个家庭小组", families)
    }

    suspend fun createFamily(
        context: Context,
        name: String,
        service: NativeFamilyService = NativeFamilyClient(),
    ): NativeFamilyResult = withFamilyToken(context) { token ->
        val family = service.createFamily(token, name.ifBlank { "家庭守护小组" })
        NativeFamilyResult(true, "已创建家庭小组：${family.name}", listOf(family))
    }

    suspend fun joinFamily(
        context: Context,
        inviteCode: String,
        service: NativeFamilyService = NativeFamilyClient(),
    ): NativeFamilyResult = withFamilyToken(context) { token ->
        if (inviteCode.trim().isBlank()) return@withFamilyToken NativeFamilyResult(false, "请输入家庭邀请码")
        val family = service.joinFamily(token, inviteCode)
        NativeFamilyResult(true, "已加入家庭小组：${family.name}", listOf(family))
    }

    private suspend fun withFamilyToken(
        context: Context,
        block: (String) -> NativeFamilyResult,
    ): NativeFamilyResult = withContext(Dispatchers.IO) {
        val token = NativeAuthStore.authToken(context)
        if (token.isBlank()) return@withContext NativeFamilyResult(false, "请先登录后使用家庭守护")
        // Any exception from the block becomes a failed result. Only
        // NativeReminderSyncAuthExpiredException also clears the stored session, so the next call
        // finds no token and asks the user to log in.
        runCatching { block(token) }.getOrElse { error ->
            if (error is NativeReminderSyncAuthExpiredException) {
                NativeAuthSessionStore.clear(context)
                NativeFamilyResult(false, "登录已过期，请重新登录后使用家庭守护")
            } else NativeFamilyResult(false, "家庭守护同步失败，请稍后重试")
        }
    }
}
