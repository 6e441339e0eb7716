package com.prironia.app.nativeops

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 账号登录与注册：成功后保存会话，并登记本机设备。
object NativeAuthCenter {
    suspend fun register(
        context: Context,
        phone: String,
        password: String,
        nickname: String,
        inviteCode: String,
        service: NativeAuthService = NativeAuthClient(),
    ): NativeAuthResult = authenticate(context, service, "注册") {
        service.register(NativeAuthCredentials(phone, password, nickname, inviteCode))
    }

    suspend fun login(
        context: Context,
        phone: String,
        password: String,
        service: NativeAuthService = NativeAuthClient(),
    ): NativeAuthResult = authenticate(context, service, "登录") {
        service.login(NativeAuthCredentials(phone, password))
    }

    private suspend fun authenticate(
        context: Context,
        service: NativeAuthService,
        action: String,
        block: () -> NativeAuthSession,
    ): NativeAuthResult = withContext(Dispatchers.IO) {
        runCatching(block).fold(
            onSuccess = { session ->
                NativeAuthSessionStore.persist(context, session)
                // 设备登记失败不影响登录结果。
                runCatching { service.registerDevice(context, session.token) }
                NativeAuthResult(true, "${action}成功", session)
            },
            onFailure = { NativeAuthResult(false, "${action}失败：${it.message.orEmpty().ifBlank { "请稍后重试" }}") },
        )
    }
}
