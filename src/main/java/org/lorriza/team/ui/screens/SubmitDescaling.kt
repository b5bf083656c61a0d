/*
 * Sends a descaling record built from the three confirmation checkboxes, the chosen agent and the
 * notes, together with the member id and code from prefs. On success it shows a toast, clears the
 * form and calls reload; on failure it shows the error text.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.Toast

internal suspend fun submitDescaling(
    prefs: TeamPreferences,
    dsRealDescaler: MutableState<Boolean>, dsNoForbidden: MutableState<Boolean>,
    dsLargeContainer: MutableState<Boolean>, dsAgent: MutableState<String>, dsNotes: MutableState<String>,
    context: Any?, scope: CoroutineScope,
    isLoading: MutableState<Boolean>, errorMsg: MutableState<String?>, status: MutableState<CoffeeStatusData?>
) {
    // Each state's current value is read once, here, so edits made while this suspend call is
    // running do not reach the request.
    val r = BriefingCoffeeApiClient.submitCoffeeDescaling(
        confirmRealDescaler = dsRealDescaler.value, confirmNoForbidden = dsNoForbidden.value,
        confirmLargeContainer = dsLargeContainer.value, agentUsed = dsAgent.value, notes = dsNotes.value,
        memberId = prefs.memberId, memberCode = prefs.memberCode
    )
    r.onSuccess {
        Toast.makeText(context, "Entkalkung protokolliert & Timer zurückgesetzt!", Toast.LENGTH_LONG).show()
        // The chosen agent is kept for the next descaling
        dsRealDescaler.value = false
        dsNoForbidden.value = false
        dsLargeContainer.value = false
        dsNotes.value = ""
        // Reload gets the caller's scope plus the loading, error and status states, and is reached
        // only after a successful submission.
        reload(scope, isLoading, errorMsg, prefs, status)
    }
    // When the exception has no message, the generic text is shown instead.
    r.onFailure { Toast.makeText(context, it.message ?: "Fehler", Toast.LENGTH_LONG).show() }
}
