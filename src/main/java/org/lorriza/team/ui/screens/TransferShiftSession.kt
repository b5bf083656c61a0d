/*
 * Takes over another volunteer's open cash session: the server is asked to transfer it, and on
 * success the transfer is mirrored in the local database and preferences, screen data is reloaded
 * and the caller learns the shift has started. The loading flag is set before the server call and
 * cleared after it returns, and a failure is only reported as a toast.
 */
package org.lorriza.team.ui.screens

import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.CashSession
import org.lorriza.team.ui.Toast

internal suspend fun transferShiftSession(
    curSess: org.lorriza.team.data.CashSession,
    myName: String,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    handoverNoteInput: androidx.compose.runtime.MutableState<String>,
    dbHelper: org.lorriza.team.data.TeamDatabaseHelper,
    prefs: org.lorriza.team.data.TeamPreferences,
    context: Any?,
    onShiftStarted: () -> Unit,
    showHandoverDialog: androidx.compose.runtime.MutableState<Boolean>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    todayShifts: androidx.compose.runtime.MutableState<List<org.lorriza.team.data.ShiftItem>>,
    todayEvents: androidx.compose.runtime.MutableState<List<org.lorriza.team.data.EventItem>>,
    allMembers: androidx.compose.runtime.MutableState<List<org.lorriza.team.data.TeamMember>>,
    showMemberPicker: androidx.compose.runtime.MutableState<Boolean>,
    suggestedFloatCents: androidx.compose.runtime.MutableState<Int>,
    openingFloatInput: androidx.compose.runtime.MutableState<String>,
    serverActiveSession: androidx.compose.runtime.MutableState<CashSession?>
) {
    isLoading.value = true
    // A blank or whitespace-only note is sent as null rather than as an empty string.
    val note = handoverNoteInput.value.trim().ifEmpty { null }
    ApiClient.transferCashSession(curSess.id, myName, note).onSuccess {
        // The local database is changed only after the server accepts the transfer.
        dbHelper.transferCashSession(curSess.id, myName, note)
        // Adopt the existing session locally and seed the shift start time
        // from the session if none is set yet.
        prefs.activeSessionId = curSess.id
        prefs.cashActive = true
        // The float is taken from the adopted session, not from the opening float input.
        prefs.openingFloatCents = curSess.openingFloatCents
        if (prefs.activeShiftStartTime.isNullOrEmpty())
            prefs.activeShiftStartTime = curSess.startTime
        showHandoverDialog.value = false
        Toast.makeText(context, "Kasse von ${curSess.volunteerName} übernommen!", Toast.LENGTH_SHORT).show()
        reloadData(coroutineScope, isLoading, dbHelper, todayShifts, todayEvents, prefs, allMembers,
            showMemberPicker, suggestedFloatCents, openingFloatInput, serverActiveSession)
        onShiftStarted()
    }.onFailure { e ->
        Toast.makeText(context, "Übergabe fehlgeschlagen: ${e.message}", Toast.LENGTH_LONG).show()
    }
    // The flag is cleared after either outcome, so a failed transfer does not leave the screen
    // loading.
    isLoading.value = false
}
