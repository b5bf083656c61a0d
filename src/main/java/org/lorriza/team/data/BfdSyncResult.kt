/*
 * Per-date sync outcome: optional start and end times, applied break and minute totals.
 */
package org.lorriza.team.data

data class BfdSyncResult(
    val date: String,
    val startTime: String?,
    val endTime: String?,
    val appliedBreakMinutes: Int,
    val istMinutes: Int,
    val sollMinutes: Int
)
