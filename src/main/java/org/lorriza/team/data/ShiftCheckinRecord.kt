package org.lorriza.team.data

/**
 * A single shift check-in record.
 */
data class ShiftCheckinRecord(
    val id: Int,
    val memberId: Int?,
    val memberName: String,
    val memberShortCode: String,
    val date: String,
    val timeSlot: String,
    val isFirstShift: Boolean,
    val isLastShift: Boolean,
    val checkedInAt: String,
    val checkedOutAt: String? = null,
    val status: String = "active",

    // Wellbeing
    val handoverNotes: String? = null,
    val openIssues: String? = null,
    val wellbeingAcknowledged: Boolean = false,

    // Sync
    val timesheetSynced: Boolean = false,
)
