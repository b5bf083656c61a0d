package org.lorriza.team.data

/** Today's shifts and events as the portal lists them. */
data class TodayRoster(
    val shifts: List<ShiftItem>,
    val events: List<EventItem>
)
