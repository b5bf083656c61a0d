/*
 * Checks a scanned membership-card barcode with the server. If the card is valid, it stores the
 * member and the barcode and opens the member dialog. If not, it shows an error.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.ClubMemberVerification
import org.lorriza.team.ui.Toast

internal suspend fun scanClubMemberBarcode(
    barcode: String,
    scannedClubMember: MutableState<ClubMemberVerification?>,
    scannedMemberQrToken: MutableState<String>,
    showClubMemberDialog: MutableState<Boolean>,
    context: Any?
) {
    ApiClient.verifyClubMember(barcode)
        .onSuccess { member ->
            scannedClubMember.value = member
            // The raw barcode is kept as the token that redeemMemberCoffee later sends to the
            // server.
            scannedMemberQrToken.value = barcode
            // Set last, so the dialog opens only after the member and token are already in place.
            showClubMemberDialog.value = true
        }
        .onFailure { err ->
            Toast.makeText(context, "Ungültiger Mitgliedsausweis: ${err.message}", Toast.LENGTH_LONG).show()
        }
}
