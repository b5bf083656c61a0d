/*
 * Batch record whose quantity and mhdDate can change in place after construction.
 */
package org.lorriza.team.data

data class InventoryBatchEntry(
    val batchId: Long? = null,
    val batchNumber: String? = null,
    var quantity: Int = 0,
    var mhdDate: String? = null
)
