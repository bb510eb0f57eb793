/*
 * Wraps a vault file and a key as a function that saves JSON through connectUnlockedSave.
 */
package ca.brinevan.staff

import android.util.AtomicFile

import javax.crypto.SecretKey

import org.json.JSONObject

internal class ConnectUnlockedSaver(
    private val vault: AtomicFile,
    private val key: SecretKey,
) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) = connectUnlockedSave(vault, key, data)
}
