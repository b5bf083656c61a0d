/*
 * Turns a per-item content-type function into one taking a list index.
 */
package org.lorriza.team.ui.screens

private class ItemContentTypeOf<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
