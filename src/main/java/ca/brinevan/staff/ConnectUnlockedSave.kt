package ca.brinevan.staff

import android.util.AtomicFile
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Saves the chat session data encrypted with AES-GCM: the file holds a fresh 12-byte IV followed
 * by the ciphertext with its 128-bit tag. The file is replaced whole, or left as it was on failure.
 */
internal fun connectUnlockedSave(vault: AtomicFile, key: SecretKey, data: JSONObject) {
    val iv = ByteArray(12).also(SecureRandom()::nextBytes)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
    val sealed = cipher.doFinal(data.toString().toByteArray())
    val out = vault.startWrite()
    try {
        out.write(iv)
        out.write(sealed)
        vault.finishWrite(out)
    } catch (e: Exception) {
        vault.failWrite(out)
        throw e
    }
}

/** Reads back what connectUnlockedSave sealed. */
internal fun unseal(sealed: ByteArray, key: SecretKey): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
    return String(cipher.doFinal(sealed, 12, sealed.size - 12))
}
