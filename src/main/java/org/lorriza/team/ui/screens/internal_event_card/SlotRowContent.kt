package org.lorriza.team.ui.screens.internal_event_card

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.EventItem
import org.lorriza.team.data.EventSlotItem
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences

// PLACEHOLDER: to be written (Schichtstart)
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
}
