/*
 * One shopping-list entry; the briefing lists it only while its status is "open".
 */
package org.lorriza.team.data

data class ShoppingItem(
    val id: Int,
    val itemName: String,
    val category: String,
    val quantityHint: String? = null,
    val status: String = "open",
    val addedByName: String
)
