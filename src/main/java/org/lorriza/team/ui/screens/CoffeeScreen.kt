package org.lorriza.team.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.CoffeeConsumableItem
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamPreferences

// PLACEHOLDER: to be written (Kaffee)
@Composable
fun CoffeeScreen() {
}

internal fun reload(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    prefs: TeamPreferences,
    status: MutableState<CoffeeStatusData?>
) {
}

internal fun selectCoffeeStatus(
    scope: CoroutineScope,
    item: CoffeeConsumableItem,
    stCode: String,
    prefs: TeamPreferences,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    status: MutableState<CoffeeStatusData?>
) {
}
