/*
 * An article sold at the kiosk: price and cost in cents, stock count, and whether stock is tracked
 * at all.
 */
package org.lorriza.team.data

data class KioskItem(
    val id: String,
    val name: String,
    val category: ItemCategory,
    val unit: String = "Stk",
    val priceCents: Int,
    val costCents: Int = 0,
    val taxSphere: String = "Zweckbetrieb",
    val barcode: String? = null,
    val icon: String = "☕",
    val isActive: Boolean = true,
    val stockQuantity: Int = 0,
    val trackInventory: Boolean = true
)
