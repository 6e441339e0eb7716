/*
 * Builds the JSON bodies for profile and password updates, and turns a server response back into a
 * NativeAccountProfile. updatePayload trims each text field before sending, and parseProfile reads
 * fields from a nested "user" object when present, otherwise from the top level.
 */
package com.prironia.app.nativeops

import org.json.JSONObject

object NativeAccountProfileRequest {
    /**
     * A null age is sent as JSON null, so the age key is always present.
     */
    fun updatePayload(profile: NativeAccountProfile): String = JSONObject()
        .put("phone", profile.phone.trim())
        .put("nickname", profile.nickname.trim())
        .put("wechat", profile.wechat.trim())
        .put("email", profile.email.trim())
        .put("gender", profile.gender.trim())
        .put("age", profile.age ?: JSONObject.NULL)
        .toString()

    fun passwordPayload(currentPassword: String, newPassword: String): String = JSONObject()
        .put("current_password", currentPassword)
        .put("new_password", newPassword)
        .toString()

    fun parseProfile(response: String): NativeAccountProfile {
        val root = JSONObject(response)
        val payload = root.optJSONObject("user") ?: root

        val rawAge = payload.opt("age")
        // wechat falls back to wechat_contact and then to wechat_name when the earlier value is
        // blank or missing.
        return NativeAccountProfile(
            phone = payload.text("phone"),
            nickname = payload.text("nickname"),
            wechat = payload.text("wechat")
                .ifBlank { payload.text("wechat_contact") }
                .ifBlank { payload.text("wechat_name") },
            email = payload.text("email"),
            gender = payload.text("gender"),
            age = when {
                // Numbers and numeric strings both work; zero, negatives and unparsable text
                // become null, so "25" gives 25 and 0 gives null.
                rawAge == null || rawAge == JSONObject.NULL -> null
                rawAge is Number -> rawAge.toInt().takeIf { it > 0 }
                else -> rawAge.toString().toIntOrNull()?.takeIf { it > 0 }
            }
        )
    }

    /** A JSON null reads as "", not as the text "null". */
    private fun JSONObject.text(name: String): String = if (isNull(name)) "" else optString(name)
}
