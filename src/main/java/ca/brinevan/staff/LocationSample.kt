package ca.brinevan.staff

/**
 * One location fix: coordinates in degrees, accuracyMeters the accuracy radius in metres and ageMs how
 * old the fix was when read.
 */
data class LocationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val ageMs: Long,
)
