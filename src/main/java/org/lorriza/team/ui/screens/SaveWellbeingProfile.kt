/*
 * Sends the user's digital-wellbeing form to the server and, if the save succeeds, triggers a full
 * reload of screen state through reloadAll. Form values are read from Compose state holders, and
 * the checklist map is copied before the suspending call. A toast reports the outcome. Most
 * parameters are only forwarded to reloadAll.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData
import org.lorriza.team.ui.Toast

suspend fun saveWellbeingProfile(
    wbChecklist: SnapshotStateMap<String, Boolean>,
    prefs: TeamPreferences,
    wbAvailMode: MutableState<String>,
    wbCustomHours: MutableState<String>,
    wbChannel: MutableState<String>,
    wbBoundaryNote: MutableState<String>,
    context: Any?,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    members: MutableState<List<TeamMember>>,
    showMemberPicker: MutableState<Boolean>,
    briefing: MutableState<BriefingTodayData?>,
    selectedSlot: MutableState<String>,
    checkFirst: MutableState<Boolean>,
    checkLast: MutableState<Boolean>,
    coffeeMini: MutableState<CoffeeStatusData?>,
    subTab: MutableState<BriefingSubTab>,
    wbProfile: MutableState<WellbeingProfileData?>,
    teamWellbeing: MutableState<List<TeamWellbeingMember>>
) {
    // toMap copies the observable checklist into a plain map, so the request gets a fixed
    // snapshot. The member id and code from prefs identify whose profile is saved.
    val result = BriefingCoffeeApiClient.saveMyWellbeing(
        wbAvailMode.value,
        wbCustomHours.value,
        wbChannel.value,
        wbBoundaryNote.value,
        wbChecklist.toMap(),
        prefs.memberId,
        prefs.memberCode
    )
    if (result.isSuccess) {
        Toast.makeText(context, "Digital-Wellbeing-Profil gespeichert!", Toast.LENGTH_SHORT).show()
        // Runs only on success. A failed save leaves every state holder unchanged.
        reloadAll(scope, isLoading, errorMsg, prefs, members, showMemberPicker, briefing, selectedSlot, checkFirst, checkLast, coffeeMini, subTab, wbChecklist, wbProfile, wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing)
    }
    // Result is either success or failure, so exactly one of the two toasts appears. A null
    // exception message shows as "Fehler: null".
    result.onFailure { e ->
        Toast.makeText(context, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
