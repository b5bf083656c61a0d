/*
 * Submits a shift check-in built from the saved member identity, the selected time slot and the
 * first/last-shift flags, then reports the result as a toast. As with the timesheet sync, success
 * leads to reloadAll with all state holders passed along unchanged, while failure only shows the
 * error text.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData
import org.lorriza.team.ui.Toast

/** Shift check-in submission. */
internal suspend fun briefingCheckIn(
    context: Any?, scope: kotlinx.coroutines.CoroutineScope,
    prefs: TeamPreferences,
    selectedSlot: MutableState<String>, checkFirst: MutableState<Boolean>, checkLast: MutableState<Boolean>,
    isLoading: MutableState<Boolean>, errorMsg: MutableState<String?>,
    members: MutableState<List<TeamMember>>, showMemberPicker: MutableState<Boolean>,
    briefing: MutableState<BriefingTodayData?>, coffeeMini: MutableState<CoffeeStatusData?>,
    subTab: MutableState<BriefingSubTab>,
    wbChecklist: SnapshotStateMap<String, Boolean>, wbProfile: MutableState<WellbeingProfileData?>,
    wbAvailMode: MutableState<String>, wbCustomHours: MutableState<String>,
    wbChannel: MutableState<String>, wbBoundaryNote: MutableState<String>,
    teamWellbeing: MutableState<List<TeamWellbeingMember>>,
) {
    // Slot and flags are read once when the call starts, so changes to those states while the call
    // is suspended do not alter what is sent.
    BriefingCoffeeApiClient.checkIn(
        memberId    = prefs.memberId,
        memberCode  = prefs.memberCode,
        memberName  = prefs.memberName,
        timeSlot    = selectedSlot.value,
        isFirstShift = checkFirst.value,
        isLastShift = checkLast.value,
    ).onSuccess {
        // The response value itself is ignored; only the fact of success matters here.
        Toast.makeText(context, "Willkommen in der Schicht!", Toast.LENGTH_SHORT).show()
        // Reloading happens only after a successful check-in.
        reloadAll(scope, isLoading, errorMsg, prefs, members, showMemberPicker, briefing,
            selectedSlot, checkFirst, checkLast, coffeeMini, subTab,
            wbChecklist, wbProfile, wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing)
    }.onFailure {
        // Error path: there is no reload, and the message is shown as a long toast.
        Toast.makeText(context, "Check-in Fehler: ${it.message}", Toast.LENGTH_LONG).show()
    }
}
