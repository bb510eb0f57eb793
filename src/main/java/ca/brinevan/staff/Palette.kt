/*
 * Defines the app's fixed colors and maps a module type string to a strong color and its paired
 * soft background.
 */
package ca.brinevan.staff

import androidx.compose.ui.graphics.Color

internal object Palette {
  val ink = Color(0xFF28282C)
  val secondary = Color(0xFF6B6B73)
  val accent = Color(0xFF3468AC)
  val accentSoft = Color(0xFFEAF2FD)
  val canvas = Color(0xFFF7F9FC)
  val line = Color(0xFFE6E6E9)
  val card = Color(0xFFFFFFFF)
  val green = Color(0xFF237763)
  val mint = Color(0xFFE7F5EF)
  val amber = Color(0xFF896213)
  val butter = Color(0xFFFFF4D8)
  val purple = Color(0xFF7457A5)
  val lavender = Color(0xFFF1ECFA)
  val warning = Color(0xFFE69A26)
  /**
   * Matching is exact and case-sensitive, so "clock" gives green but "Clock" or an empty string
   * falls back to accent.
   */
  fun module(type: String): Color =
      when (type) {
        "clock" -> green
        "shifts" -> amber
        "tools" -> purple
        else -> accent
      }
  /**
   * Uses the same keys as module, so each type's soft color matches its strong one; keep both
   * lists in step when adding a type.
   */
  fun moduleSoft(type: String): Color =
      when (type) {
        "clock" -> mint
        "shifts" -> butter
        "tools" -> lavender
        else -> accentSoft
      }
}
