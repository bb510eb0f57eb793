/*
 * Holds one tool link's fields as an immutable serializable value.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every field.
 */
@Serializable
data class ToolLinkRequest(
  val id: String,
  val title: String,
  val subtitle: String,
  val url: String,
  val order: Int,
  val active: Boolean,
  val roles: List<String>,
  val storeIds: List<String>,
  val version: Int
)
