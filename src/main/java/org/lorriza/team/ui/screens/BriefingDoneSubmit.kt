/*
 * Marks one briefing request as done, sending the current draft as its answer text with the member
 * id and code from the preferences. Unlike the launcher callback, this is a suspend function, so
 * the request runs in the caller's coroutine and the caller waits for its result. On success the
 * draft is dropped and reloadAll is given the scope and every state holder.
 */
package org.lorriza.team.ui.screens

import org.lorriza.team.data.BriefingCoffeeApiClient

/**
 * scope is not used for the request itself and is only forwarded to reloadAll. Callers must invoke
 * this from a coroutine, for example one launched from a click handler.
 */
internal suspend fun briefingDoneSubmit(
    scope: kotlinx.coroutines.CoroutineScope,
    req: org.lorriza.team.data.BriefingRequestItem,
    draft: String,
    prefs: org.lorriza.team.data.TeamPreferences,
    answerDrafts: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    errorMsg: androidx.compose.runtime.MutableState<String?>,
    members: androidx.compose.runtime.MutableState<List<org.lorriza.team.data.TeamMember>>,
    showMemberPicker: androidx.compose.runtime.MutableState<Boolean>,
    briefing: androidx.compose.runtime.MutableState<org.lorriza.team.data.BriefingTodayData?>,
    selectedSlot: androidx.compose.runtime.MutableState<String>,
    checkFirst: androidx.compose.runtime.MutableState<Boolean>,
    checkLast: androidx.compose.runtime.MutableState<Boolean>,
    coffeeMini: androidx.compose.runtime.MutableState<org.lorriza.team.data.CoffeeStatusData?>,
    subTab: androidx.compose.runtime.MutableState<BriefingSubTab>,
    wbChecklist: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    wbProfile: androidx.compose.runtime.MutableState<org.lorriza.team.data.WellbeingProfileData?>,
    wbAvailMode: androidx.compose.runtime.MutableState<String>,
    wbCustomHours: androidx.compose.runtime.MutableState<String>,
    wbChannel: androidx.compose.runtime.MutableState<String>,
    wbBoundaryNote: androidx.compose.runtime.MutableState<String>,
    teamWellbeing: androidx.compose.runtime.MutableState<List<org.lorriza.team.data.TeamWellbeingMember>>
) {
    // This is the same call as the answer path; only the status string "done" differs from
    // "answered". The draft is sent as is, with no check for empty text.
    val result = BriefingCoffeeApiClient.respondToRequest(
        requestId = req.id,
        status = "done",
        answerText = draft,
        memberId = prefs.memberId,
        memberCode = prefs.memberCode
    )
    // A failed result leaves the draft and all screen state untouched and shows the error text.
    result.exceptionOrNull()?.let { errorMsg.value = it.message ?: "Fehler" }
    if (result.isSuccess) {
        // The key removed is req.id, the same id sent as requestId, so only this request's draft
        // is cleared.
        answerDrafts.remove(req.id)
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
