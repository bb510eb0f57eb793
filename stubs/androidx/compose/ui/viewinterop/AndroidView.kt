// Stand-in for Android Compose's androidx.compose.ui.viewinterop.AndroidView: makes the view once
// with the current activity, runs update after each composition and draws nothing.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    // Views such as WebView need a Looper on the thread that makes them, as Android's UI thread has.
    val view = remember { if (Looper.myLooper() == null) Looper.prepare(); factory(checkNotNull(ComponentActivity.current) { "No activity is created" }) }
    SideEffect { update(view) }
    Spacer(modifier)
}
