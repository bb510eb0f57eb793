/*
 * Obtains a location sample by delegating to acquireCurrentLocation; the result may be null.
 */
package ca.brinevan.staff

suspend fun acquireLocation(): LocationSample? = acquireCurrentLocation()
