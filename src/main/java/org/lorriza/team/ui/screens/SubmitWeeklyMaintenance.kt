/*
 * Records a weekly maintenance check by sending the kind "weekly" and a map of the brew group,
 * interior and milk checkbox values, along with the member id and code from prefs. A successful
 * call shows a short toast and triggers reload. A failed call shows a long toast with the error
 * message.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.Toast

internal suspend fun submitWeeklyMaintenance(
    prefs: TeamPreferences,
    wkBrewGroup: MutableState<Boolean>, wkInterior: MutableState<Boolean>, wkMilk: MutableState<Boolean>,
    context: Any?, scope: CoroutineScope,
    isLoading: MutableState<Boolean>, errorMsg: MutableState<String?>, status: MutableState<CoffeeStatusData?>
) {
    val r = BriefingCoffeeApiClient.submitCoffeeMaintenance(
        "weekly",
        mapOf("brew_group" to wkBrewGroup.value, "interior" to wkInterior.value, "milk" to wkMilk.value),
        null,
        prefs.memberId, prefs.memberCode
    )
    r.onSuccess {
        Toast.makeText(context, "Wochenwartung protokolliert!", Toast.LENGTH_SHORT).show()
        // The checkboxes are not reset here, so the same ticks remain after the status reload.
        reload(scope, isLoading, errorMsg, prefs, status)
    }
    r.onFailure { Toast.makeText(context, it.message ?: "Fehler", Toast.LENGTH_LONG).show() }
}
