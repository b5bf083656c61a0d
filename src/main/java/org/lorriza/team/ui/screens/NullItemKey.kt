/*
 * Function object returning null for any item, whatever it is.
 */
package org.lorriza.team.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
