/*
 * Holds one cash session: who ran it, on which shift, the opening float, per-type totals in cents,
 * and the count and difference recorded at closing.
 */
package org.lorriza.team.data

data class CashSession(
    val id: Long,
    val shiftId: Int?,
    val volunteerName: String,
    val date: String,
    val startTime: String?,
    val endTime: String?,
    val openingFloatCents: Int,
    val totalSalesCents: Int = 0,
    val totalDonationsCents: Int = 0,
    val totalLibraryFeesCents: Int = 0,
    val totalPayoutsCents: Int = 0,
    val countedTotalCents: Int? = null,
    val diffCents: Int? = null,
    val baseRetainedCents: Int = 5000,
    val skimRetainedCents: Int = 0,
    val status: String = "open",
    val notes: String? = null
)
