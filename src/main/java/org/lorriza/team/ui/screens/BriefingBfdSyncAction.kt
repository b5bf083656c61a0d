/*
 * Pushes the most recently closed shift check-in to the ZEFEB/BFD timesheet through
 * BriefingCoffeeApiClient and reports the outcome as a toast. Only a successful push leads to
 * reloadAll. The function reads just lastClosed, context and prefs itself; every other parameter
 * is a state holder that it passes on to reloadAll.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.ShiftCheckinRecord
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData
import org.lorriza.team.ui.Toast

/** Übernimmt den zuletzt abgeschlossenen Check-in als ZEFEB-Eintrag. */
internal suspend fun briefingBfdSync(
    lastClosed: ShiftCheckinRecord,
    context: Any?, scope: kotlinx.coroutines.CoroutineScope,
    prefs: TeamPreferences,
    isLoading: MutableState<Boolean>, errorMsg: MutableState<String?>,
    members: MutableState<List<TeamMember>>, showMemberPicker: MutableState<Boolean>,
    briefing: MutableState<BriefingTodayData?>,
    selectedSlot: MutableState<String>, checkFirst: MutableState<Boolean>, checkLast: MutableState<Boolean>,
    coffeeMini: MutableState<CoffeeStatusData?>, subTab: MutableState<BriefingSubTab>,
    wbChecklist: SnapshotStateMap<String, Boolean>, wbProfile: MutableState<WellbeingProfileData?>,
    wbAvailMode: MutableState<String>, wbCustomHours: MutableState<String>,
    wbChannel: MutableState<String>, wbBoundaryNote: MutableState<String>,
    teamWellbeing: MutableState<List<TeamWellbeingMember>>,
) {
    // Only lastClosed.id is taken from the record. Member id and code come from prefs, so the
    // request is made for whichever member is stored there.
    BriefingCoffeeApiClient.syncCheckinToBfdTimesheet(
        checkinId  = lastClosed.id,
        memberId   = prefs.memberId,
        memberCode = prefs.memberCode,
    ).onSuccess { res ->
        Toast.makeText(
            context,
            "ZEFEB übernommen (${res.startTime}–${res.endTime}, Pause ${res.appliedBreakMinutes} Min.)",
            Toast.LENGTH_LONG
        ).show()
        // Runs after the success toast has been shown, with every state holder passed along
        // unchanged.
        reloadAll(scope, isLoading, errorMsg, prefs, members, showMemberPicker, briefing,
            selectedSlot, checkFirst, checkLast, coffeeMini, subTab,
            wbChecklist, wbProfile, wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing)
    }.onFailure {
        // No reload happens on failure, so all state holders keep their current values. If the
        // exception has no message, the template prints the text null.
        Toast.makeText(context, "BFD-Übernahme: ${it.message}", Toast.LENGTH_LONG).show()
    }
}
