package ca.brinevan.staff

import kotlinx.serialization.Serializable

/** Coordinates in degrees, as sent with a clock punch. */
@Serializable
data class Position(
    val latitude: Double,
    val longitude: Double,
)
