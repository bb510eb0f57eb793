/*
 * Holds one store's settings; since every field has a default, kotlinx.serialization can decode
 * input that lacks keys into a complete value.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * Being a data class, two docs are equal only when every field matches, version included.
 */
@Serializable
data class StoreDoc(
    val id: String = "",
    val name: String = "",
    val radiusMeters: Double = 100.0,
    val timezone: String = "America/Moncton",
    val address: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val version: Int = 0,
    /** Opening and closing times, formatted "HH:mm". */
    val openingTime: String = "10:00",
    val closingTime: String = "18:00",
)
