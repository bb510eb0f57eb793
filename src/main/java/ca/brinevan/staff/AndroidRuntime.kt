/*
 * Shares the current activity and a pending location-permission callback process-wide.
 */
package ca.brinevan.staff

import android.app.Activity

object AndroidRuntime {
    lateinit var activity: Activity
    var locationPermissionResult: (() -> Unit)? = null
}
