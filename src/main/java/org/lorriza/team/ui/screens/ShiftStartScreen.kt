package org.lorriza.team.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.CashSession
import org.lorriza.team.data.EventItem
import org.lorriza.team.data.EventSlotItem
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences

// PLACEHOLDER: to be written (Schichtstart)
@Composable
fun ShiftStartScreen(onShiftStarted: () -> Unit) {
}

internal fun reloadData(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    dbHelper: TeamDatabaseHelper,
    todayShifts: MutableState<List<ShiftItem>>,
    todayEvents: MutableState<List<EventItem>>,
    prefs: TeamPreferences,
    allMembers: MutableState<List<TeamMember>>,
    showMemberPicker: MutableState<Boolean>,
    suggestedFloatCents: MutableState<Int>,
    openingFloatInput: MutableState<String>,
    serverActiveSession: MutableState<CashSession?>
) {
}

internal fun shiftStartScreenClaimSlotAndStart(
    prefs: TeamPreferences,
    context: Any?,
    coroutineScope: CoroutineScope,
    showMemberPicker: MutableState<Boolean>,
    allMembers: MutableState<List<TeamMember>>,
    isLoading: MutableState<Boolean>,
    dbHelper: TeamDatabaseHelper,
    todayShifts: MutableState<List<ShiftItem>>,
    todayEvents: MutableState<List<EventItem>>,
    selectedShift: MutableState<ShiftItem?>,
    showCashDialog: MutableState<Boolean>,
    slot: EventSlotItem,
    event: EventItem
) {
}

@Composable
internal fun ShiftStartScreenCashcountContent() {
}
