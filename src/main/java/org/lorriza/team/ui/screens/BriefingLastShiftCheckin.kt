/*
 * Flips the last-shift flag of the active check-in through the API client and, after a successful
 * call, reloads all briefing screen state. As a suspending function of a CoroutineScope, it can be
 * launched directly by a caller. It carries the check-in record, the preferences and each state
 * holder that reloadAll receives. A failed call leads to no reload from this code.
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

// Toggles the last-shift flag of the active check-in and reloads everything on success.
internal class BriefingLastShiftCheckin(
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
        // Null fills the first-shift position, while the last-shift value is the inverse of the
        // captured record: isLastShift false sends true, and true sends false. The member id and
        // code from preferences accompany the request.
        BriefingCoffeeApiClient.updateCheckinFlags(myActive.id, null, !myActive.isLastShift, prefs.memberId, prefs.memberCode).onSuccess {
            // Positional arguments must stay in reloadAll's parameter order, since several holders
            // share types such as MutableState of Boolean or String.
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
