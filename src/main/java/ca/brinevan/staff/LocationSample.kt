package ca.brinevan.staff

/**
 * One location fix: coordinates in degrees, qualityM the accuracy radius in metres and ageMs how
 * old the fix was when read.
 */
data class LocationSample(
    val latitude: Double,
    val longitude: Double,
    val qualityM: Float,
    val ageMs: Long,
)
