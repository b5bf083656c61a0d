package org.lorriza.team.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorriza.team.data.EventItem
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.theme.lorriZaRed

/**
 * Builds one event card for the shift-start screen. It holds no state of its own; all mutable
 * state comes from the caller and is only forwarded to the slot rows.
 */
@Composable
private fun ColumnScope.ShiftStartScreenCardContent(
    event: EventItem,
    prefs: TeamPreferences,
    context: android.content.Context,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    dbHelper: TeamDatabaseHelper,
    todayShifts: MutableState<List<ShiftItem>>,
    selectedShift: MutableState<ShiftItem?>,
    showCashDialog: MutableState<Boolean>,
    showMemberPicker: MutableState<Boolean>,
    allMembers: MutableState<List<TeamMember>>,
    isLoading: MutableState<Boolean>,
    todayEvents: MutableState<List<EventItem>>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets this column take all width the row has left.
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        event.summary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = androidx.compose.ui.graphics.Color(0xFF111827)
                    )
                    // Events whose source is exactly "manual" get a blue-tinted badge background;
                    // every other source gets gray.
                    Surface(
                        color = if (event.source == "manual") {
                            androidx.compose.ui.graphics.Color(0xFFEFF6FF)
                        } else {
                            androidx.compose.ui.graphics.Color(0xFFF3F4F6)
                        },
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp)
                    ) {
                        org.lorriza.team.ui.screens.internal_event_card.SourceBadge(event)
                    }
                }

                Text(
                    text       = "${event.startTimeFormatted} – ${event.endTimeFormatted} Uhr",
                    fontSize   = 13.sp,
                    color      = lorriZaRed,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // A null, empty or whitespace-only description hides the text. A longer one is cut to two
        // lines.
        if (!event.description.isNullOrBlank()) {
            Text(
                text      = event.description,
                fontSize  = 12.sp,
                color     = androidx.compose.ui.graphics.Color(0xFF6B7280),
                maxLines  = 2
            )
        }

        HorizontalDivider(thickness = 1.dp, color = androidx.compose.ui.graphics.Color(0xFFF3F4F6))

        Text(
            text       = "Schicht-Slots:",
            fontSize   = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color      = androidx.compose.ui.graphics.Color(0xFF374151)
        )

        // An event without slots shows a placeholder line instead of an empty list.
        if (event.slots.isEmpty()) {
            Text(
                text  = "Keine Schicht-Slots für dieses Event angelegt.",
                fontSize = 12.sp,
                color   = androidx.compose.ui.graphics.Color(0xFF9CA3AF)
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A slot counts as mine when any assigned entry contains the stored member name as
                // a case-insensitive substring, so a stored "anna" matches an entry "Anna K.".
                // With no stored member name, no slot is ever marked as mine.
                event.slots.forEach { slot ->
                    val isAssignedToMe = prefs.memberName?.let { myName ->
                        slot.assignedMembers.any { assigned ->
                            assigned.contains(myName, ignoreCase = true)
                        }
                    } ?: false

                    // Slots assigned to me get an amber fill and border. All other slots get a
                    // neutral gray fill and border.
                    Surface(
                        modifier		 = Modifier.fillMaxWidth(),
                        color		 = if (isAssignedToMe) {
                            androidx.compose.ui.graphics.Color(0xFFFFFBEB)
                        } else {
                            androidx.compose.ui.graphics.Color(0xFFF9FAFB)
                        },
                        shape		 = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                        border	 = androidx.compose.foundation.BorderStroke(
                            1.dp,
                            if (isAssignedToMe) {
                                androidx.compose.ui.graphics.Color(0xFFFDE68A)
                            } else {
                                androidx.compose.ui.graphics.Color(0xFFE5E7EB)
                            }
                        )
                    ) {
                        // Every state holder is passed through unchanged, so the slot rows work on
                        // the same state as the screen that calls this card.
                        org.lorriza.team.ui.screens.internal_event_card.SlotRowContent(
                            isAssignedToMe = isAssignedToMe,
                            slot		 = slot,
                            event		 = event,
                            prefs		 = prefs,
                            context	 = context,
                            coroutineScope = coroutineScope,
                            dbHelper	 = dbHelper,
                            todayShifts	 = todayShifts,
                            selectedShift	 = selectedShift,
                            showCashDialog = showCashDialog,
                            showMemberPicker = showMemberPicker,
                            allMembers	 = allMembers,
                            isLoading	 = isLoading,
                            todayEvents	 = todayEvents
                        )
                    }
                }
            }
        }
    }
}
