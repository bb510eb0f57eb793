package ca.brinevan.staff

import android.content.Context

/** The last chat login grant stored for uid (without its secret), or null. */
fun readMatrixServer(uid: String): String? = AndroidRuntime.activity
    .getSharedPreferences("matrix_server", Context.MODE_PRIVATE)
    .getString(uid, null)

/** Stores the grant in the background; it is only an offline fallback. */
fun writeMatrixServer(uid: String, value: String) {
    AndroidRuntime.activity
        .getSharedPreferences("matrix_server", Context.MODE_PRIVATE)
        .edit()
        .putString(uid, value)
        .apply()
}
