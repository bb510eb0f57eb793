/*
 * Describes one serializable tool entry; every property has a default, so kotlinx.serialization
 * fills any field missing from decoded input.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * Because all properties default, ToolDoc() builds a complete value with no arguments.
 */
@Serializable
data class ToolDoc(
    val title: String = "",
    val subtitle: String = "",
    val url: String = "",
    val mode: String = "browser",
    val icon: String = "link",
    val version: Int = 0,
    val order: Int = 0,
    val roles: List<String> = listOf("staff", "manager", "admin"),
    val storeIds: List<String> = emptyList(),
    val active: Boolean = true
)
