// Stand-in for androidx.core.view.WindowCompat and WindowInsetsControllerCompat: the light system
// bar flags, set on the window's insets controller when it has one.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

object WindowCompat {
    @JvmStatic
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window, view)
}

class WindowInsetsControllerCompat(window: Window, view: View) {
    private val controller = window.insetsController ?: view.windowInsetsController
    /**
     * Getters read only this field, which starts at 0, so a new instance reports false whatever
     * the window shows; the real class asks the window's controller.
     */
    private var appearance = 0

    var isAppearanceLightStatusBars: Boolean
        get() = has(APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = set(APPEARANCE_LIGHT_STATUS_BARS, value)

    var isAppearanceLightNavigationBars: Boolean
        get() = has(APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = set(APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    private fun has(mask: Int) = appearance and mask != 0

    private fun set(mask: Int, on: Boolean) {
        val value = if (on) mask else 0
        appearance = appearance and mask.inv() or value
        controller?.setSystemBarsAppearance(value, mask)
    }
}
