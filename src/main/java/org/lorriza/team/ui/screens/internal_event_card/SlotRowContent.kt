/*
 * Lays out one slot as a weighted text column with one trailing control, chosen by whether the
 * viewer is on the slot and whether it still has room. Of the MutableState parameters, only
 * isLoading is read here. All the others go unchanged into the click actions, so the owning screen
 * sees whatever those actions write. Both actions are remembered with slot and event as keys. They
 * keep the prefs, scope and state objects captured when first built, until the slot or event
 * changes.
 */
package org.lorriza.team.ui.screens.internal_event_card

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.EventItem
import org.lorriza.team.data.EventSlotItem
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.screens.ClaimSlotAction
import org.lorriza.team.ui.screens.SlotShiftAction
import org.lorriza.team.ui.theme.LorriZaRed
import org.lorriza.team.ui.theme.TextSecondary

/** One slot of an event card: role, times, who is on it, and the button that fits the member. */
@Composable
internal fun SlotRowContent(
    isAssignedToMe: Boolean,
    slot: EventSlotItem,
    event: EventItem,
    prefs: TeamPreferences,
    context: Any?,
    coroutineScope: CoroutineScope,
    dbHelper: TeamDatabaseHelper,
    todayShifts: MutableState<List<ShiftItem>>,
    selectedShift: MutableState<ShiftItem?>,
    showCashDialog: MutableState<Boolean>,
    showMemberPicker: MutableState<Boolean>,
    allMembers: MutableState<List<TeamMember>>,
    isLoading: MutableState<Boolean>,
    todayEvents: MutableState<List<EventItem>>
) {
    // The row centres its children vertically and puts 12 dp between the text column and the
    // trailing control.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // weight(1f) gives the column all the width the trailing control leaves over, so long
        // names wrap instead of pushing the button out of the row.
        Column(Modifier.weight(1f)) {
            Text(slot.roleName, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color(0xFF111827))
            // Each end of the time range falls back to the event on its own: a slot with startTime
            // "18:00" and no endTime shows "18:00 – <event end> Uhr". The count is printed as-is,
            // so 2 of 3 helpers reads "2/3 besetzt".
            Text(
                "${slot.startTime ?: event.startTimeFormatted} – ${slot.endTime ?: event.endTimeFormatted} Uhr" +
                    " • ${slot.assignedMembers.size}/${slot.requiredHelpers} besetzt",
                fontSize = 12.sp,
                color = TextSecondary
            )
            // An empty assignee list shows a placeholder. Otherwise names are comma-joined, and
            // they are tinted amber-brown when the current member is among them.
            Text(
                if (slot.assignedMembers.isEmpty()) "Noch niemand eingetragen"
                else slot.assignedMembers.joinToString(", "),
                fontSize = 12.sp,
                color = if (isAssignedToMe) Color(0xFF92400E) else Color(0xFF374151)
            )
            // The isNullOrBlank contract lets the next line pass notes as non-null; null or blank
            // notes add no line at all.
            if (!slot.notes.isNullOrBlank()) {
                Text(slot.notes, fontSize = 11.sp, color = Color(0xFF9CA3AF))
            }
        }
        when {
            // Branch order matters: being assigned is tested first, so a member on a full slot
            // still gets "Einbuchen" rather than "Voll".
            isAssignedToMe -> Button(
                onClick = remember(slot, event) { SlotShiftAction(event, slot, prefs, todayShifts, selectedShift, showCashDialog) },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LorriZaRed),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
            ) { Text("Einbuchen", color = Color.White, fontSize = 14.sp) }
            // Reading isLoading.value here makes the button recompose and disable while a load
            // runs, so a second tap cannot start another claim meanwhile.
            !slot.isFull -> OutlinedButton(
                onClick = remember(slot, event) {
                    // ClaimSlotAction takes slot before event, the reverse of SlotShiftAction
                    // above.
                    ClaimSlotAction(slot, event, prefs, context, coroutineScope, showMemberPicker, allMembers, isLoading,
                        dbHelper, todayShifts, todayEvents, selectedShift, showCashDialog)
                },
                enabled = !isLoading.value,
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
            ) { Text("Übernehmen & starten", color = LorriZaRed, fontSize = 14.sp) }
            else -> Text("Voll", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = TextSecondary)
        }
    }
}
