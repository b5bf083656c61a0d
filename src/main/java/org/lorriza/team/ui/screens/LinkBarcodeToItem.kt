/*
 * Links a scanned barcode to an existing kiosk item on the server and in the local database. It
 * then selects that item for the receipt, with its stored cost and a quantity of one filled in,
 * and closes the barcode picker.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.CashSession
import org.lorriza.team.data.KioskItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.Toast
import java.util.Locale

internal suspend fun linkBarcodeToItem(
    itm: KioskItem,
    bc: String,
    dbHelper: TeamDatabaseHelper,
    context: Any?,
    coroutineScope: CoroutineScope,
    itemsList: MutableState<List<KioskItem>>,
    activeSession: MutableState<CashSession?>,
    prefs: TeamPreferences,
    selectedItemForReceipt: MutableState<KioskItem?>,
    itemCostInput: MutableState<String>,
    itemQtyInput: MutableState<String>,
    showLinkBarcodePicker: MutableState<Boolean>
) {
    // The server result is not checked; the local barcode link is stored either way.
    ApiClient.linkBarcode(itm.id, bc)
    dbHelper.updateItemBarcode(itm.id, bc)
    refreshKioskItems(dbHelper, coroutineScope, itemsList, activeSession, prefs)
    // A copy is selected because itm itself still has its old barcode.
    selectedItemForReceipt.value = itm.copy(barcode = bc)
    // Uses the item's own stored cost rather than any cost the user entered, so 399 cents becomes
    // "3.99".
    itemCostInput.value = String.format(Locale.US, "%.2f", itm.costCents / 100.0)
    itemQtyInput.value = "1"
    showLinkBarcodePicker.value = false
    Toast.makeText(context, "Barcode verknüpft mit ${itm.name}!", Toast.LENGTH_SHORT).show()
}
