/*
 * Stores the saved login's phone, nickname and password in private shared preferences, with only
 * the password encrypted by SavedCredentialCipher under an AES key held in the Android keystore.
 * Both read and save go through getOrCreateKey, which reuses the key under a fixed alias or
 * creates it on first use, so neither call has to come first. Below API 23, or when any encrypt or
 * decrypt step throws, the password becomes an empty string, while phone and nickname are still
 * stored and returned.
 */
package com.prironia.app.nativeops

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.annotation.RequiresApi
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object NativeSavedLoginStore {
    private const val PREFS_NAME = "tigexing_saved_login"
    private const val KEY_PHONE = "phone"
    private const val KEY_PASSWORD = "password_encrypted"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_ALIAS = "tigexing_login_credentials"

    fun read(context: Context): SavedLoginCredentials {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val password = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching {
                val encrypted = prefs.getString(KEY_PASSWORD, "").orEmpty()
                // A blank stored value skips the keystore entirely. A decrypt error, such as after
                // the key was regenerated, is caught by runCatching and gives "".
                if (encrypted.isBlank()) "" else SavedCredentialCipher.decrypt(encrypted, getOrCreateKey())
            }.getOrDefault("")
        } else {
            ""
        }
        return SavedLoginCredentials(
            phone = prefs.getString(KEY_PHONE, "").orEmpty(),
            password = password,
            nickname = prefs.getString(KEY_NICKNAME, "").orEmpty(),
        )
    }

    fun save(context: Context, phone: String, password: String, nickname: String) {
        val encryptedPassword = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && password.isNotBlank()) {
            runCatching { SavedCredentialCipher.encrypt(password, getOrCreateKey()) }.getOrDefault("")
        } else {
            ""
        }
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PHONE, phone.trim())
            .putString(KEY_NICKNAME, nickname.trim())
            .apply { if (encryptedPassword.isNotBlank()) putString(KEY_PASSWORD, encryptedPassword) }
            .apply()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun getOrCreateKey(): SecretKey {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }
}
