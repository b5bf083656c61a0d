/*
 * Immutable event record whose derived properties reduce its start and end values to clock times.
 */
package org.lorriza.team.data

data class EventItem(
    val id: String,
    val summary: String,
    val description: String? = null,
    val location: String = "Beispielweg 1, 12345 Musterstadt",
    val startTime: String,
    val endTime: String,
    val date: String,
    val timeSlot: String? = null,
    val source: String = "gcal",
    val slots: List<EventSlotItem> = emptyList(),
) {
    /**
     * Keeps the first five characters after the first T, so a value ending T18:30:00 gives 18:30;
     * a value without T passes through unchanged.
     */
    val startTimeFormatted: String get() = if (startTime.contains("T")) startTime.substringAfter("T").take(5) else startTime
    val endTimeFormatted: String get() = if (endTime.contains("T")) endTime.substringAfter("T").take(5) else endTime
}
