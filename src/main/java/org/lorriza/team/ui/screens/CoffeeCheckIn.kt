/*
 * Submits a coffee check-in built from Compose state: the display text, four checklist flags keyed
 * visual, water, beans and cup, the notes, and the member's id and code from preferences. On
 * success it shows a short toast, may open the fault dialog, then calls reload with the shared
 * loading, error and status state. On failure it only shows a long toast with the error message,
 * or a fallback text if the message is null.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.Toast

internal suspend fun saveCoffeeCheckIn(
    prefs: TeamPreferences,
    context: Any?,
    ciDisplay: MutableState<String>,
    ciVisual: MutableState<Boolean>,
    ciWater: MutableState<Boolean>,
    ciBeans: MutableState<Boolean>,
    ciCup: MutableState<Boolean>,
    ciNotes: MutableState<String>,
    faultSymptom: MutableState<String>,
    faultLockMachine: MutableState<Boolean>,
    showFaultDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    status: MutableState<CoffeeStatusData?>,
) {
    BriefingCoffeeApiClient.submitCoffeeCheckin(
        ciDisplay.value,
        mapOf(
            "visual" to ciVisual.value,
            "water" to ciWater.value,
            "beans" to ciBeans.value,
            "cup" to ciCup.value,
        ),
        ciNotes.value,
        prefs.memberId,
        prefs.memberCode,
    ).onSuccess { fb ->
        Toast.makeText(context, "Saeco Check-In gespeichert!", Toast.LENGTH_SHORT).show()
        // The symptom and lock flag are set before showFaultDialog so the dialog opens already
        // prefilled; here the symptom is display_error and the machine stays unlocked.
        if (fb.openFaultDialog) {
            faultSymptom.value = "display_error"
            faultLockMachine.value = false
            showFaultDialog.value = true
        }
        reload(scope, isLoading, errorMsg, prefs, status)
    }.onFailure {
        Toast.makeText(context, it.message ?: "Fehler", Toast.LENGTH_LONG).show()
    }
}
