/*
 * Defines the martin_max_logo drawable, built once on first read by a lazy property in a private
 * object and exposed as Res.drawable.martin_max_logo. Its one item has no qualifiers and a path
 * under MD. The collector stores it under its bare name, without the drawable: prefix that its id
 * carries.
 */
@file:OptIn(InternalResourceApi::class)

package ca.brinevan.staff.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

private object CommonMainDrawable0 {
  public val martin_max_logo: DrawableResource by 
      lazy { init_martin_max_logo() }
}

public val Res.drawable.martin_max_logo: DrawableResource
  get() = CommonMainDrawable0.martin_max_logo

private fun init_martin_max_logo(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:martin_max_logo",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/martin_max_logo.png", -1, -1),
    )
)

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("martin_max_logo", Res.drawable.martin_max_logo)
}

private const val MD: String = "composeResources/ca.brinevan.staff.resources/"
