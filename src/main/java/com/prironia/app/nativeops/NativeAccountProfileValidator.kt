/*
 * Checks profile and password input and returns a failing result with a user-facing message for
 * the first rule broken, or a passing result when all rules hold. Checks run in a fixed order, so
 * only one message is reported at a time.
 */
package com.prironia.app.nativeops

object NativeAccountProfileValidator {
    fun validate(profile: NativeAccountProfile): NativeProfileValidationResult {
        val phone = profile.phone.trim()
        val nickname = profile.nickname.trim()
        val email = profile.email.trim()

        // Phone must be 11 digits starting with 1 and then 3 to 9, so 13812345678 passes and
        // 12812345678 fails.
        if (!Regex("^1[3-9]\\d{9}$").matches(phone)) {
            return NativeProfileValidationResult(false, "请输入正确手机号")
        }
        if (nickname.isEmpty()) {
            return NativeProfileValidationResult(false, "昵称不能为空")
        }
        if (nickname.length > 40) {
            return NativeProfileValidationResult(false, "昵称最多 40 个字")
        }
        // Email is optional; when given, it needs one @ and a dot after it, with text on both
        // sides of each and no spaces.
        if (email.isNotEmpty() && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) {
            return NativeProfileValidationResult(false, "邮箱格式不正确")
        }
        // A null age is allowed; otherwise it must lie in 1 to 120 inclusive.
        if (profile.age != null && profile.age !in 1..120) {
            return NativeProfileValidationResult(false, "年龄请输入 1 到 120")
        }
        return NativeProfileValidationResult(true)
    }

    fun validatePassword(
        currentPassword: String,
        newPassword: String
    ): NativeProfileValidationResult {
        if (currentPassword.isBlank()) {
            return NativeProfileValidationResult(false, "请输入当前密码")
        }
        if (newPassword.length < 8) {
            return NativeProfileValidationResult(false, "新密码至少 8 位")
        }
        if (currentPassword == newPassword) {
            return NativeProfileValidationResult(false, "新密码不能与当前密码相同")
        }
        return NativeProfileValidationResult(true)
    }
}
