/*
 * Picks the shift for an event slot when it is tapped, then opens the cash dialog for it. It
 * reuses a matching shift from today's list if there is one, and otherwise builds an unsaved one
 * from the slot and the event.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState

import org.lorriza.team.data.EventItem
import org.lorriza.team.data.EventSlotItem
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.data.TeamPreferences

internal class SlotShiftAction(
    private val event: EventItem,
    private val slot: EventSlotItem,
    private val prefs: TeamPreferences,
    private val todayShifts: MutableState<List<ShiftItem>>,
    private val selectedShift: MutableState<ShiftItem?>,
    private val showCashDialog: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * A shift matches if it has this slotId, or if it has this eventId and its memberName contains
     * prefs.memberName, ignoring case. The first match in list order wins. The name test is
     * skipped when memberName is null or empty, and "anna" matches "Anna, Ben".
     */
    override fun invoke() {
                        // Reuse a matching shift of today, otherwise build a new one for the cash dialog
                        val existingShift = todayShifts.value.find {
                            (it.slotId == slot.id) || (it.eventId == event.id && !prefs.memberName.isNullOrEmpty() && it.memberName.contains(prefs.memberName!!, ignoreCase = true))
                        }
                        // The new shift has id 0, and slot times override event times. timeSlot
                        // falls back to "event" and memberName to "Ehrenamtlicher".
                        val shift = existingShift ?: ShiftItem(
                            id = 0,
                            date = event.date,
                            timeSlot = event.timeSlot ?: "event",
                            startTime = slot.startTime ?: event.startTimeFormatted,
                            endTime = slot.endTime ?: event.endTimeFormatted,
                            memberName = prefs.memberName ?: "Ehrenamtlicher",
                            location = event.location,
                            eventId = event.id,
                            eventTitle = event.summary,
                            slotId = slot.id,
                            slotRole = slot.roleName
                        )
                        // Same order as the other select callbacks: the shift first, then the
                        // dialog flag.
                        selectedShift.value = shift
                        showCashDialog.value = true
    }
}
