/*
 * Builds a Matrix SDK client on a passphrase-protected SQLite store. While the client is built, a
 * check runs on the IO dispatcher for whether the saved session was revoked, and the client is
 * returned together with that flag.
 */
package ca.brinevan.staff

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.SlidingSyncVersionBuilder
import org.matrix.rustcomponents.sdk.SqliteStoreBuilder

suspend fun CoroutineScope.connectUnlockedClient(
    grant: MatrixLoginGrant,
    sdkRoot: File,
    root: File,
    data: JSONObject
): Pair<Client, Boolean> {
    val sessionRevoked = async(Dispatchers.IO) {
        // With no saved access token there is no session to check, so the flag is false; otherwise
        // data must also hold userId.
        if (!data.has("accessToken")) false else {
            matrixSessionRevoked(grant.homeserverUrl, data.getString("accessToken"), data.getString("userId"))
        }
    }
    val client = ClientBuilder()
        .homeserverUrl(grant.homeserverUrl)
        .slidingSyncVersionBuilder(SlidingSyncVersionBuilder.NATIVE)
        .sqliteStore(SqliteStoreBuilder(sdkRoot.path, File(root, "cache").path).passphrase(data.getString("storeKey")))
        .autoEnableBackups(false)
        .autoEnableCrossSigning(true)
        .build()
    try {
        // Awaiting only after the build lets the revocation request overlap client construction.
        return client to sessionRevoked.await()
    } catch (exception: Throwable) {
        // The client is not handed out when the revocation check fails
        client.close()
        throw exception
    }
}
