/*
 * Resolves resource paths under one fixed prefix, either reading the bytes in a suspending call or
 * building a URI. The empty nested objects only serve as receivers for extension properties such
 * as Res.drawable.martin_max_logo.
 */
@file:OptIn(InternalResourceApi::class)

package ca.brinevan.staff.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

public object Res {
  /**
   * The path is appended unchanged, so it must be relative, e.g. drawable/martin_max_logo.png.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/ca.brinevan.staff.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/ca.brinevan.staff.resources/" + path)

  public object drawable

  public object string

  public object plurals

  public object array

  public object font
}
