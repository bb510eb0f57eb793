/*
 * Holds lazily built name-to-resource maps for each Compose resource kind and exposes them as
 * read-only extension properties on Res. Each map is created on the first read of its property.
 * The drawable map is filled by _collectCommonMainDrawable0Resources. The string, string-array,
 * plural and font maps stay empty because their builder blocks add nothing. Kotlin's default lazy
 * is synchronized, so concurrent first reads still build each map only once.
 */
@file:OptIn(InternalResourceApi::class)

package ca.brinevan.staff.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The map is mutable here so the collector can insert entries, but callers only see it as a
 * read-only Map through allDrawableResources.
 */
private val allDrawableResourcesLazy: Lazy<MutableMap<String, DrawableResource>> = lazy {
      mutableMapOf<String, DrawableResource>().also { map -> 
    _collectCommonMainDrawable0Resources(map)
}
}

private val allStringResourcesLazy: Lazy<MutableMap<String, StringResource>> = lazy {
      mutableMapOf<String, StringResource>().also { map -> 

}
}

private val allStringArrayResourcesLazy: Lazy<MutableMap<String, StringArrayResource>> = lazy {
      mutableMapOf<String, StringArrayResource>().also { map -> 

}
}

private val allPluralStringResourcesLazy: Lazy<MutableMap<String, PluralStringResource>> = lazy {
      mutableMapOf<String, PluralStringResource>().also { map -> 

}
}

private val allFontResourcesLazy: Lazy<MutableMap<String, FontResource>> = lazy {
      mutableMapOf<String, FontResource>().also { map -> 

}
}

/**
 * The receiver is never read; Res only scopes the property name, hence the suppression.
 */
@Suppress("UnusedReceiverParameter")
public val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourcesLazy.value

@Suppress("UnusedReceiverParameter")
public val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourcesLazy.value

@Suppress("UnusedReceiverParameter")
public val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourcesLazy.value

@Suppress("UnusedReceiverParameter")
public val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourcesLazy.value

@Suppress("UnusedReceiverParameter")
public val Res.allFontResources: Map<String, FontResource>
  get() = allFontResourcesLazy.value
