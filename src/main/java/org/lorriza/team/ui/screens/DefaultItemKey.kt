/*
 * Key selector that returns null for any item passed to it.
 */
package org.lorriza.team.ui.screens

object DefaultItemKey : (Any?) -> Any? { override fun invoke(item: Any?) = null }
