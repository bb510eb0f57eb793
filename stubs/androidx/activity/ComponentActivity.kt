// Stand-in for androidx.activity.ComponentActivity: a plain android.app.Activity that keeps the
// Compose content given to setContent (the launcher and tests compose it; Android draws nothing).
package androidx.activity

import android.os.Bundle
import androidx.compose.runtime.Composable

open class ComponentActivity : android.app.Activity() {
    var composeContent: (@Composable () -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        /** The last created activity that is not destroyed yet. */
        var current: ComponentActivity? = null
    }
}
