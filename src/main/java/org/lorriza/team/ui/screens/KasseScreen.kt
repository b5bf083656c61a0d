package org.lorriza.team.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.CashSession
import org.lorriza.team.data.KioskItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamPreferences

// PLACEHOLDER: to be written (Kasse)
@Composable
fun KasseScreen(onGoToShiftStart: () -> Unit) {
}

internal fun refreshKioskItems(
    dbHelper: TeamDatabaseHelper,
    coroutineScope: CoroutineScope,
    itemsList: MutableState<List<KioskItem>>,
    activeSession: MutableState<CashSession?>,
    prefs: TeamPreferences
) {
}
