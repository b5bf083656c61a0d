/*
 * One scheduled shift: date and slot, the member with their color, the place, and optional links
 * to an event and a staffing slot.
 */
package org.lorriza.team.data

data class ShiftItem(
    val id: Int,
    val date: String,
    val timeSlot: String,
    val startTime: String?,
    val endTime: String?,
    val hours: Double? = null,
    val memberName: String,
    val memberColor: String? = null,
    val location: String,
    val eventId: String? = null,
    val eventTitle: String? = null,
    val slotId: Int? = null,
    val slotRole: String? = null,
    val notes: String? = null
)
