// Stand-in for androidx.core.content.ContextCompat: the permission check, delegated to the context.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
