/*
 * Stores a newly created kiosk article on the server and in the local database, then selects it as
 * the receipt item with its purchase cost and a quantity of one already filled in. The steps run
 * in order inside one suspend call, and the create dialog and the name field are reset at the end.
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

internal suspend fun createNewArticle(
    newItem: KioskItem,
    dbHelper: TeamDatabaseHelper,
    ekCents: Int,
    context: Any?,
    coroutineScope: CoroutineScope,
    itemsList: MutableState<List<KioskItem>>,
    activeSession: MutableState<CashSession?>,
    prefs: TeamPreferences,
    selectedItemForReceipt: MutableState<KioskItem?>,
    itemCostInput: MutableState<String>,
    itemQtyInput: MutableState<String>,
    showCreateArticleDialog: MutableState<Boolean>,
    newArticleName: MutableState<String>
) {
    // The server result is not checked; the article is stored locally either way.
    ApiClient.saveArticle(newItem)
    // Runs only after the server call has returned, so a slow request also delays the local save.
    dbHelper.upsertSingleKioskItem(newItem)
    // Called after the database write so that any reload it performs can include the new article.
    refreshKioskItems(dbHelper, coroutineScope, itemsList, activeSession, prefs)
    selectedItemForReceipt.value = newItem
    // The cents value is shown with two decimals and a dot separator on every device locale, so
    // 1250 becomes "12.50".
    itemCostInput.value = String.format(Locale.US, "%.2f", ekCents / 100.0)
    itemQtyInput.value = "1"
    showCreateArticleDialog.value = false
    newArticleName.value = ""
    Toast.makeText(context, "✅ Artikel angelegt & ausgewählt!", Toast.LENGTH_SHORT).show()
}
