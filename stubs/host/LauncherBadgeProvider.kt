// Stand-in for the Honor launcher's badge provider on the device: it takes change_badge calls for the app's
// launcher activity and keeps the last badge number it was given. AppHost.launch() registers it with Robolectric.
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import ca.brinevan.staff.MainActivity
import org.robolectric.Robolectric

class LauncherBadgeProvider : ContentProvider() {
    var badge: Int? = null

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method == "change_badge" && extras?.getString("class") == MainActivity::class.java.name) badge = extras.getInt("badgenumber")
        return null
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /** Registers a new launcher for the Honor badge authority. */
        fun install(): LauncherBadgeProvider = Robolectric.buildContentProvider(LauncherBadgeProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.hihonor.android.launcher.settings.badge.provider" }).get()
    }
}
