/*
 * Encrypts and decrypts credential strings with AES-GCM, packing the IV and the ciphertext into
 * one text payload of the form base64(iv).base64(ciphertext).
 */
package com.prironia.app.nativeops

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SavedCredentialCipher {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val SEPARATOR = "."

    fun encrypt(plaintext: String, key: SecretKey): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here, so the provider generates a fresh one, which is read back from
        // cipher.iv and stored in the payload.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val ciphertext = Base64.encodeToString(
            cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)),
            Base64.NO_WRAP,
        )
        return iv + SEPARATOR + ciphertext
    }

    fun decrypt(payload: String, key: SecretKey): String {
        // Base64 output never contains a dot, so the first dot separates the IV from the
        // ciphertext.
        val parts = payload.split(SEPARATOR, limit = 2)
        require(parts.size == 2) { "Invalid credential payload" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)),
        )
        // Throws if the key is wrong or the payload was altered, because the GCM tag check rejects
        // it.
        val plaintext = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP))
        return String(plaintext, Charsets.UTF_8)
    }
}
