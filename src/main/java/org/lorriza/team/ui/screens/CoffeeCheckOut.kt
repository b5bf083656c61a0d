/*
 * Submits a coffee check-out: the caller's health flag, five checklist flags (grounds_while_on,
 * water_empty, milk_done, wipe, power_off), the notes, and the member's id and code from
 * preferences. The flow matches the check-in save: a short toast on success, an optional prefilled
 * fault dialog, then reload to refresh the shared status state. A failure only shows a long toast
 * and leaves the form state unchanged.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.Toast

internal suspend fun saveCoffeeCheckOut(
    health: Boolean,
    prefs: TeamPreferences,
    coGroundsWhileOn: MutableState<Boolean>,
    coWaterEmpty: MutableState<Boolean>,
    coMilkDone: MutableState<Boolean>,
    coWipe: MutableState<Boolean>,
    coPowerOff: MutableState<Boolean>,
    coNotes: MutableState<String>,
    context: Any?,
    faultSymptom: MutableState<String>,
    faultLockMachine: MutableState<Boolean>,
    showFaultDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    status: MutableState<CoffeeStatusData?>,
) {
    BriefingCoffeeApiClient.submitCoffeeCheckout(
        health,
        mapOf(
            "grounds_while_on" to coGroundsWhileOn.value,
            "water_empty" to coWaterEmpty.value,
            "milk_done" to coMilkDone.value,
            "wipe" to coWipe.value,
            "power_off" to coPowerOff.value,
        ),
        coNotes.value,
        prefs.memberId,
        prefs.memberCode,
    ).onSuccess { fb ->
        Toast.makeText(context, "Saeco Check-Out gespeichert!", Toast.LENGTH_SHORT).show()
        // Unlike check-in, the prefilled symptom is pump_dull_trickle and the lock flag is set to
        // true; both are assigned before showFaultDialog, so the dialog reads them when it opens.
        if (fb.openFaultDialog) {
            faultSymptom.value = "pump_dull_trickle"
            faultLockMachine.value = true
            showFaultDialog.value = true
        }
        // reload runs only inside onSuccess, so a failed submit never triggers a status refresh.
        reload(scope, isLoading, errorMsg, prefs, status)
    }.onFailure {
        Toast.makeText(context, it.message ?: "Fehler", Toast.LENGTH_LONG).show()
    }
}
