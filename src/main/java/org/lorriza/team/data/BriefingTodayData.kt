/*
 * Immutable snapshot of one day's team briefing, combining who is on site, the caller's own
 * check-in and inferred shift state, and the day's lists.
 */
package org.lorriza.team.data

/**
 * As a data class it compares by value and offers copy(), so updates build new instances.
 */
data class BriefingTodayData(
    val date: String,
    val berlinTime: String,
    val season: String,
    val showPosInBriefing: Boolean,
    val activeOnSite: List<ShiftCheckinRecord>,
    val myActiveCheckin: ShiftCheckinRecord?,
    val myLastCheckinToday: ShiftCheckinRecord?,
    val inferredFirstShift: Boolean,
    val inferredLastShift: Boolean,
    val inferredSlot: String,
    val tasks: List<BriefingTaskItem>,
    val requests: List<BriefingRequestItem>,
    val recentHandovers: List<ShiftCheckinRecord>,
    val shoppingList: List<ShoppingItem>,
    val eventsToday: List<LiveBriefingEvent>,
    val lockPeriodsToday: List<LiveBriefingLock>,
    val emergencyContacts: List<EmergencyContactItem>
)
