/*
 * Renders the body of cards on the shift start screen through two ColumnScope overloads of one
 * function. The event overload shows an event's title, source tag, time range and optional
 * description. It then draws one tinted row per shift slot, highlighting slots whose assigned
 * names contain the stored member name, and passes every piece of screen state it received to
 * SlotRowContent for each slot. The shift overload shows a single shift with initials, times, an
 * optional event tag and notes, plus a button whose click handler is built from the shift and the
 * two selection states it receives.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorriza.team.data.EventItem
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.theme.LorriZaRed

/**
 * The event overload reads only event and prefs.memberName itself. The MutableState holders,
 * context, coroutineScope and dbHelper are passed through unchanged, so any writes to them happen
 * inside SlotRowContent. As a ColumnScope extension, it must be called from inside a Column.
 */
@Composable
internal fun ColumnScope.ShiftStartScreenCardContent(
    event: EventItem,
    prefs: TeamPreferences,
    context: Any?,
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
            // weight(1f) gives the title column the row's remaining width, and it is the row's
            // only child, so the SpaceBetween arrangement has no visible effect.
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
                    Surface(
                        color = if (event.source == "manual") {
                            androidx.compose.ui.graphics.Color(0xFFEFF6FF)
                        } else {
                            androidx.compose.ui.graphics.Color(0xFFF3F4F6)
                        },
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp)
                    ) {
                        SourceLabel(event).Content()
                    }
                }

                // The start and end strings are shown exactly as the event formats them, joined by
                // an en dash and followed by the German "Uhr" suffix.
                Text(
                    text       = "${event.startTimeFormatted} – ${event.endTimeFormatted} Uhr",
                    fontSize   = 13.sp,
                    color      = LorriZaRed,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // isNullOrBlank skips null, empty and whitespace-only descriptions, and its smart cast
        // lets description be passed as a non-null String. Longer text is cut off after two lines.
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

        // With no slots, a grey hint replaces the list, so no SlotRowContent is composed and the
        // forwarded state is not touched from this card.
        if (event.slots.isEmpty()) {
            Text(
                text  = "Keine Schicht-Slots für dieses Event angelegt.",
                fontSize = 12.sp,
                color   = androidx.compose.ui.graphics.Color(0xFF9CA3AF)
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // isAssignedToMe is a case-insensitive substring test. With memberName "Ana", an
                // assigned entry "Anastasia K." also matches. A null memberName makes the flag
                // false for every slot, so nothing is highlighted.
                event.slots.forEach { slot ->
                    val isAssignedToMe = prefs.memberName?.let { myName ->
                        slot.assignedMembers.any { assigned ->
                            assigned.contains(myName, ignoreCase = true)
                        }
                    } ?: false

                    // The same flag drives the amber fill and border here and is also passed to
                    // SlotRowContent, so the highlight and the row's own behaviour stay in step.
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

/**
 * This public overload draws one shift. The caller decides ownership through isMine and supplies
 * shiftColor, which tints the initials circle.
 */
@Composable
fun ColumnScope.ShiftStartScreenCardContent(
    isMine:        Boolean,
    shift:         ShiftItem,
    shiftColor:    Color,
    selectedShift: MutableState<ShiftItem?>,
    showCashDialog: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Kreis mit Initialen
            Box(modifier = Modifier.size(42.dp).clip(CircleShape).background(shiftColor.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                // take(2) copes with short names: "maria" shows "MA", "A" shows "A", and an empty
                // name shows nothing. uppercase() does not depend on the device locale.
                Text(shift.memberName.take(2).uppercase(), color = shiftColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A missing time falls back to "--:--"; for example, start "18:00" with a null
                    // end shows "18:00 – --:--".
                    Text("${shift.startTime ?: "--:--"} – ${shift.endTime ?: "--:--"}", color = Color(0xFF1F2937), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The spacer sits inside this check so that no gap is left after the times
                    // when the badge is absent.
                    if (isMine) {
                        Spacer(Modifier.width(8.dp))
                        Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFFDE68A)) {
                            ShiftStartScreenCashcountContent()
                        }
                    }
                }
                // Event-Tag: nur anzeigen wenn shift.eventTitle gesetzt und nicht leer ist
                if (!shift.eventTitle.isNullOrEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFEFF6FF)) {
                       ShiftEventTitle(shift).Content()
                    }
                }
                Text("${shift.memberName} • ${shift.location}", color = Color(0xFF6B7280), fontSize = 13.sp)
                // Unlike the event description, this check uses isNullOrEmpty, so notes made only
                // of whitespace still produce a Text.
                if (!shift.notes.isNullOrEmpty()) {
                    Text(shift.notes, color = Color(0xFF9CA3AF), fontSize = 11.sp)
                }
            }
        }

        Button(
            onClick   = remember(shift) { ShiftSelectFromCard(shift, selectedShift, showCashDialog) },
            shape     = RoundedCornerShape(8.dp),
            colors    = ButtonDefaults.buttonColors(containerColor = if (isMine) LorriZaRed else Color(0xFF4B5563)),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Text("Einbuchen", color = Color.White, fontSize = 14.sp)
        }
    }
}
