/*
 * Wraps one slot-claim request as a no-argument callback. It holds the slot, the event, the
 * preferences and the screen's shared state holders, and passes them all on to
 * shiftStartScreenClaimSlotAndStart when it is invoked.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.lorriza.team.data.EventItem
import org.lorriza.team.data.EventSlotItem
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences

/**
 * The MutableState fields are shared holders, not copies, so anything the called function writes
 * to them is seen by every composable that reads the same holders.
 */
internal class ClaimSlotAction(
    private val slot: EventSlotItem,
    private val event: EventItem,
    private val prefs: TeamPreferences,
    private val context: Any?,
    private val coroutineScope: CoroutineScope,
    private val showMemberPicker: MutableState<Boolean>,
    private val allMembers: MutableState<List<TeamMember>>,
    private val isLoading: MutableState<Boolean>,
    private val dbHelper: TeamDatabaseHelper,
    private val todayShifts: MutableState<List<ShiftItem>>,
    private val todayEvents: MutableState<List<EventItem>>,
    private val selectedShift: MutableState<ShiftItem?>,
    private val showCashDialog: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Each call forwards the same captured values, with slot and event placed last, and context is
     * passed on untouched as Any?.
     */
    override fun invoke() {
        shiftStartScreenClaimSlotAndStart(prefs, context, coroutineScope, showMemberPicker, allMembers, isLoading, dbHelper, todayShifts, todayEvents, selectedShift, showCashDialog, slot, event)
    }
}
