/*
 * Contract for loading, updating and changing the password of the account tied to a token; each
 * call declares IOException and JSONException.
 */
package com.prironia.app.nativeops

import java.io.IOException
import org.json.JSONException

interface NativeAccountProfileService {
    @Throws(IOException::class, JSONException::class)
    fun load(token: String): NativeAccountProfile

    @Throws(IOException::class, JSONException::class)
    fun update(token: String, profile: NativeAccountProfile): NativeAccountProfile

    @Throws(IOException::class, JSONException::class)
    fun changePassword(token: String, currentPassword: String, newPassword: String)
}
