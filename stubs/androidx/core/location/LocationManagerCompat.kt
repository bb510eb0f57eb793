// Stand-in for androidx.core.location.LocationManagerCompat, delegated to the LocationManager.
package androidx.core.location

import android.location.LocationManager

object LocationManagerCompat {
    @JvmStatic
    fun isLocationEnabled(locationManager: LocationManager): Boolean = locationManager.isLocationEnabled
}
