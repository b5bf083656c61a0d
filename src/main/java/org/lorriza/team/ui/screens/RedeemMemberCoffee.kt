/*
 * Redeems a scanned member's free coffee through the server. If that works, a zero-amount sale is
 * written to the local transaction log and the member dialog is closed.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.ClubMemberVerification
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TransactionType
import org.lorriza.team.ui.Toast

internal suspend fun redeemMemberCoffee(
    prefs: TeamPreferences,
    member: ClubMemberVerification,
    dbHelper: TeamDatabaseHelper,
    context: Any?,
    scannedMemberQrToken: MutableState<String>,
    isMemberRedeeming: MutableState<Boolean>,
    showClubMemberDialog: MutableState<Boolean>
) {
    // Falls back to session 1 when no session is active
    val sessId = prefs.activeSessionId ?: 1L
    // The token is the barcode saved by scanClubMemberBarcode, and the session id is sent as text,
    // so the fallback session is sent as "1".
    val res = ApiClient.redeemMemberCoffee(
        scannedMemberQrToken.value,
        sessId.toString()
    )
    // Cleared before the result is checked, so the busy flag resets after both success and
    // failure.
    isMemberRedeeming.value = false
    // remaining is the count the server returns. The sale is booked with amount 0, so the
    // redemption appears in the log without any money value.
    res.onSuccess { remaining ->
        dbHelper.addTransaction(
            sessionId = sessId,
            type = TransactionType.SALE,
            amountCents = 0,
            purpose = "☕ Freikaffee: ${member.name} (${member.memberNumber})",
            donorName = member.name
        )
        Toast.makeText(context, "☕ Freikaffee gebucht! Noch $remaining Kaffees übrig.", Toast.LENGTH_LONG).show()
        // The dialog closes only on success. On failure it stays open and shows the error message.
        showClubMemberDialog.value = false
    }.onFailure { e ->
        Toast.makeText(context, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
