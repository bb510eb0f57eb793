/*
 * Immutable UI state whose changing flag defaults to false and profileGeneration to zero.
 */
package ca.brinevan.staff

internal data class PasswordSessionUi(val changing: Boolean = false, val profileGeneration: Int = 0)
