/*
 * One booking of a cash session, tied to it by sessionId, with its amount in cents.
 */
package org.lorriza.team.data

data class CashTransaction(
    val id: Long,
    val sessionId: Long,
    val type: TransactionType,
    val amountCents: Int,
    val purpose: String?,
    val receiptPhotoPath: String?,
    val donorOrMemberName: String?,
    val timestamp: Long,
    val itemsJson: String?
)
