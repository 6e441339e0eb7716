package com.prironia.app.nativeops

import java.io.IOException
import org.json.JSONException

/**
 * Blocking calls; an expired login throws NativeReminderSyncAuthExpiredException.
 */
interface NativeFamilyService {
    @Throws(IOException::class, JSONException::class)
    fun listFamilies(token: String): List<NativeFamily>

    @Throws(IOException::class, JSONException::class)
    fun createFamily(token: String, name: String): NativeFamily

    @Throws(IOException::class, JSONException::class)
    fun joinFamily(token: String, inviteCode: String): NativeFamily
}
