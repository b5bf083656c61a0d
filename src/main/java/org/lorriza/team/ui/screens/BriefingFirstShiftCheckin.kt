/*
 * Flips the first-shift flag on the user's active check-in through the API client and, once the
 * call succeeds, refreshes the whole briefing screen. The class is itself a suspending function of
 * a CoroutineScope, so a caller can launch it directly. It holds the check-in record, the
 * preferences and every piece of screen state that reloadAll is given to write. Only the success
 * branch leads to a reload.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.ShiftCheckinRecord
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData

// Toggles the first-shift flag of the active check-in and reloads everything on success.
internal class BriefingFirstShiftCheckin(
    private val myActive: ShiftCheckinRecord,
    private val prefs: TeamPreferences,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val members: MutableState<List<TeamMember>>,
    private val showMemberPicker: MutableState<Boolean>,
    private val briefing: MutableState<BriefingTodayData?>,
    private val selectedSlot: MutableState<String>,
    private val checkFirst: MutableState<Boolean>,
    private val checkLast: MutableState<Boolean>,
    private val coffeeMini: MutableState<CoffeeStatusData?>,
    private val subTab: MutableState<BriefingSubTab>,
    private val wbChecklist: SnapshotStateMap<String, Boolean>,
    private val wbProfile: MutableState<WellbeingProfileData?>,
    private val wbAvailMode: MutableState<String>,
    private val wbCustomHours: MutableState<String>,
    private val wbChannel: MutableState<String>,
    private val wbBoundaryNote: MutableState<String>,
    private val teamWellbeing: MutableState<List<TeamWellbeingMember>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The new value is the negation of the record captured at construction, so a record with
        // isFirstShift true sends false and one with false sends true. Null goes in the last-shift
        // position, and the member id and code from preferences go with the request.
        BriefingCoffeeApiClient.updateCheckinFlags(myActive.id, !myActive.isFirstShift, null, prefs.memberId, prefs.memberCode).onSuccess {
            // The arguments are positional, so their order must match reloadAll's parameter list
            // exactly, or state holders of the same type could be swapped silently.
            reloadAll(
                scope,
                isLoading,
                errorMsg,
                prefs,
                members,
                showMemberPicker,
                briefing,
                selectedSlot,
                checkFirst,
                checkLast,
                coffeeMini,
                subTab,
                wbChecklist,
                wbProfile,
                wbAvailMode,
                wbCustomHours,
                wbChannel,
                wbBoundaryNote,
                teamWellbeing,
            )
        }
    }
}
