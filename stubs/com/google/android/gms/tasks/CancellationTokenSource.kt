// Stand-in for com.google.android.gms.tasks.CancellationTokenSource and CancellationToken.
package com.google.android.gms.tasks

class CancellationToken internal constructor() {
    @Volatile
    var isCancellationRequested = false
        internal set
}

class CancellationTokenSource {
    val token = CancellationToken()

    /**
     * Only sets the flag; there are no cancel listeners to notify here.
     */
    fun cancel() {
        token.isCancellationRequested = true
    }
}
