/*
 * Maps a list index to the key of that item.
 */
package org.lorriza.team.ui.screens

private class ItemKeyOf<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
