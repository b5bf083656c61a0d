/*
 * Describes one role slot of an event and its assigned members.
 */
package org.lorriza.team.data

data class EventSlotItem(
    val id: Int,
    val eventId: String,
    val roleName: String,
    val startTime: String? = null,
    val endTime: String? = null,
    val requiredHelpers: Int = 1,
    val notes: String? = null,
    val assignedMembers: List<String> = emptyList(),
) {
    /**
     * Counts as full once assignments reach requiredHelpers, so with zero required even an empty
     * slot is full.
     */
    val isFull: Boolean get() = assignedMembers.size >= requiredHelpers
}
