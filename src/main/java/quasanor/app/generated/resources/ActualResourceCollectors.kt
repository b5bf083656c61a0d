/*
 * Exposes name-keyed maps of drawable, string, string-array, plural and font resources as
 * extension properties on Res, each built once by lazy on first read.
 */
package quasanor.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

// Actual implementations - extension properties on Res; each starts as an empty map
@ExperimentalResourceApi
public val Res.allDrawableResources: Map<kotlin.String, DrawableResource> by lazy {
  // LinkedHashMap keeps insertion order, and the read-only Map type means callers cannot add
  // entries through this property.
  LinkedHashMap<kotlin.String, DrawableResource>()
}

/**
 * Same pattern as the drawable map: lazy initialization is synchronized by default, so concurrent
 * first reads share one instance.
 */
@ExperimentalResourceApi
public val Res.allStringResources: Map<kotlin.String, StringResource> by lazy {
  LinkedHashMap<kotlin.String, StringResource>()
}

@ExperimentalResourceApi
public val Res.allStringArrayResources: Map<kotlin.String, StringArrayResource> by lazy {
  LinkedHashMap<kotlin.String, StringArrayResource>()
}

@ExperimentalResourceApi
public val Res.allPluralStringResources: Map<kotlin.String, PluralStringResource> by lazy {
  LinkedHashMap<kotlin.String, PluralStringResource>()
}

@ExperimentalResourceApi
public val Res.allFontResources: Map<kotlin.String, FontResource> by lazy {
  LinkedHashMap<kotlin.String, FontResource>()
}
