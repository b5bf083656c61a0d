package org.lorriza.team.data

/** One article's counted stock, with its batches where they are known. */
data class InventorySyncItem(
    val itemId: String,
    val itemName: String,
    val countedQuantity: Int,
    val batches: List<InventoryBatchEntry> = emptyList()
)
