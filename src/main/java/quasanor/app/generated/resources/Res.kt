/*
 * Res resolves resource paths under this package's composeResources folder, either reading the
 * bytes with a suspend call or returning a URI, while the empty nested objects name the resource
 * kinds.
 */
package quasanor.app.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public object Res {
  /**
   * path is appended as-is after the package folder, e.g. "files/a.txt" reads
   * composeResources/quasanor.app.generated.resources/files/a.txt.
   */
  @ExperimentalResourceApi
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: kotlin.String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/quasanor.app.generated.resources/" + path)

  /**
   * Uses the same path prefixing as readBytes but only builds a URI string, so it is not a suspend
   * function.
   */
  @ExperimentalResourceApi
  public fun getUri(path: kotlin.String): kotlin.String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/quasanor.app.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
