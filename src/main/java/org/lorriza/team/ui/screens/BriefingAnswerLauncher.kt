/*
 * Sends a typed answer to one briefing request as a fire-and-forget callback. Calling the object
 * launches a coroutine in the given scope that posts the draft with status "answered", along with
 * the member id and code from the preferences. On success, the request's draft is removed from
 * answerDrafts and reloadAll is given the same scope and every state holder. On failure only
 * errorMsg changes.
 */
package org.lorriza.team.ui.screens

import kotlinx.coroutines.launch
import org.lorriza.team.data.BriefingCoffeeApiClient

/**
 * Because it implements () -> Unit, an instance can be passed wherever a no-argument callback is
 * expected. All inputs are fixed at construction, so draft is the text as it was when the launcher
 * was built; later edits need a new instance.
 */
internal class BriefingAnswerLauncher(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val req: org.lorriza.team.data.BriefingRequestItem,
    private val draft: String,
    private val prefs: org.lorriza.team.data.TeamPreferences,
    private val answerDrafts: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMsg: androidx.compose.runtime.MutableState<String?>,
    private val members: androidx.compose.runtime.MutableState<List<org.lorriza.team.data.TeamMember>>,
    private val showMemberPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val briefing: androidx.compose.runtime.MutableState<org.lorriza.team.data.BriefingTodayData?>,
    private val selectedSlot: androidx.compose.runtime.MutableState<String>,
    private val checkFirst: androidx.compose.runtime.MutableState<Boolean>,
    private val checkLast: androidx.compose.runtime.MutableState<Boolean>,
    private val coffeeMini: androidx.compose.runtime.MutableState<org.lorriza.team.data.CoffeeStatusData?>,
    private val subTab: androidx.compose.runtime.MutableState<BriefingSubTab>,
    private val wbChecklist: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val wbProfile: androidx.compose.runtime.MutableState<org.lorriza.team.data.WellbeingProfileData?>,
    private val wbAvailMode: androidx.compose.runtime.MutableState<String>,
    private val wbCustomHours: androidx.compose.runtime.MutableState<String>,
    private val wbChannel: androidx.compose.runtime.MutableState<String>,
    private val wbBoundaryNote: androidx.compose.runtime.MutableState<String>,
    private val teamWellbeing: androidx.compose.runtime.MutableState<List<org.lorriza.team.data.TeamWellbeingMember>>
) : () -> Unit {
    // Returns at once, and the network call and any refresh run later inside the launched
    // coroutine.
    override fun invoke() {
        scope.launch {
            // req.id is both the requestId sent to the server and the key into answerDrafts, so
            // the two stay paired.
            val result = BriefingCoffeeApiClient.respondToRequest(
                requestId = req.id,
                status = "answered",
                answerText = draft,
                memberId = prefs.memberId,
                memberCode = prefs.memberCode
            )
            // On failure the draft stays in answerDrafts for a retry, and the error text is shown.
            result.exceptionOrNull()?.let { errorMsg.value = it.message ?: "Fehler" }
            if (result.isSuccess) {
                answerDrafts.remove(req.id)
                // This is reached only after a successful write. It receives exactly the scope and
                // state holders this launcher was built with.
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
                    teamWellbeing
                )
            }
        }
    }
}
