// Stand-in for the device's geocoding service, as a Robolectric shadow of android.location.Geocoder:
// a run sets the known addresses (or a failure); a lookup answers those matching every word of its query.
package host

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class HostGeocoder {
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int, listener: Geocoder.GeocodeListener) {
        errorMessage?.let { return listener.onError(it) }
        val words = locationName.lowercase().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        listener.onGeocode(addresses.filter { address ->
            val text = (0..address.maxAddressLineIndex).joinToString(" ") { address.getAddressLine(it).orEmpty() }.lowercase()
            words.all { it in text }
        }.take(maxResults).toMutableList())
    }

    companion object {
        var addresses: List<Address> = emptyList()
        var errorMessage: String? = null

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}
