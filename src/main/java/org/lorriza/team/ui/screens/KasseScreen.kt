/*
 * Runs the cash register for one shift: it shows the kiosk articles as a grid, builds a cart from
 * taps and barcode scans, and books sales, donations and purchase receipts against the session id
 * held in the preferences. The top-level helpers hold the booking and validation logic: each takes
 * the MutableState holders and the database helper, reads its inputs from them, shows a Toast when
 * a value is refused, and clears the inputs once it has booked. KasseScreen owns all of that state
 * through remember and starts the bookings in its coroutine scope through launchAndReload, which
 * afterwards reloads the articles, the session and its transactions from the local database. The
 * dialogs for linking a barcode, creating an article, checking a club member, taking inventory and
 * closing the register are switched on by boolean flags and all use KasseDialog. Closing uses
 * closeFigures for the amounts, ends the shift and returns to the shift start.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.CartItem
import org.lorriza.team.data.CashSession
import org.lorriza.team.data.CashTransaction
import org.lorriza.team.data.ClubMemberVerification
import org.lorriza.team.data.InventoryBatchEntry
import org.lorriza.team.data.InventorySyncItem
import org.lorriza.team.data.ItemCategory
import org.lorriza.team.data.KioskItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TransactionType
import org.lorriza.team.notifications.ShiftReminderManager
import org.lorriza.team.ui.LocalContext
import org.lorriza.team.ui.Toast
import org.lorriza.team.ui.theme.AccentAmber
import org.lorriza.team.ui.theme.AccentGreen
import org.lorriza.team.ui.theme.LorriZaCream
import org.lorriza.team.ui.theme.LorriZaDarkRed
import org.lorriza.team.ui.theme.LorriZaRed
import org.lorriza.team.ui.theme.TextSecondary

// Euro inputs are read with parseEuroCents (LibraryScreen.kt), the package's one parser.

/** A signed amount shows its plus too, so a surplus and a shortfall read apart. */
internal fun euro(cents: Int, signed: Boolean = false): String =
    String.format(Locale.GERMANY, if (signed && cents > 0) "+%.2f €" else "%.2f €", cents / 100.0)

/**
 * Shows a long Toast that names the field whose amount was refused. Callers call it inside `also`,
 * so they can return false or null in the same expression.
 */
private fun refuseAmount(context: Any?, what: String) {
    Toast.makeText(context, "Ungültiger Betrag bei $what – bitte z. B. 2,50 eingeben.", Toast.LENGTH_LONG).show()
}

/** The local copy of the session prefs point at; the local DB keeps it under the portal's id. */
internal fun loadActiveSession(dbHelper: TeamDatabaseHelper, prefs: TeamPreferences): CashSession? =
    dbHelper.getActiveCashSession()?.takeIf { it.id == prefs.activeSessionId }

/**
 * Fills the article list and the session from the local database at once, then fetches the
 * articles from the portal in the given scope. On success the response is written to the cache and
 * the list is read back from there, so the list shown always comes from the local database. A
 * failed fetch is not reported, and the cached list stays.
 */
internal fun refreshKioskItems(
    dbHelper: TeamDatabaseHelper,
    coroutineScope: CoroutineScope,
    itemsList: MutableState<List<KioskItem>>,
    activeSession: MutableState<CashSession?>,
    prefs: TeamPreferences
) {
    // The cache is shown at once, so the list works offline and reflects local writes right away.
    itemsList.value = dbHelper.getAllKioskItems()
    // This is null when the database has no active session or when its id differs from the one in
    // the preferences. The header then shows the id as not found locally, and the close button is
    // disabled.
    activeSession.value = loadActiveSession(dbHelper, prefs)
    coroutineScope.launch {
        ApiClient.fetchArticles().onSuccess { articles ->
            dbHelper.saveKioskItems(articles)
            itemsList.value = dbHelper.getAllKioskItems()
        }
    }
}

/**
 * Matched by id, each article appears at most once in the cart. A new article gets quantity 1, and
 * an existing one is replaced by a copy with its quantity raised by one, so it keeps its position.
 * Example: [Kaffee×2] plus Kaffee gives [Kaffee×3], and then plus Brezel gives [Kaffee×3,
 * Brezel×1]. A new list is assigned each time, which is what lets Compose see the change.
 */
internal fun addToCart(item: KioskItem, cart: MutableState<List<CartItem>>) {
    cart.value = if (cart.value.none { it.item.id == item.id }) {
        cart.value + CartItem(item, 1)
    } else {
        cart.value.map { if (it.item.id == item.id) it.copy(quantity = it.quantity + 1) else it }
    }
}

/**
 * Lowers the quantity of the matching entry by one and drops the entry when it reaches 0, because
 * takeIf yields null and mapNotNull removes it. Example: Kaffee×3 becomes ×2, and Kaffee×1
 * disappears.
 */
private fun removeOneFromCart(item: KioskItem, cart: MutableState<List<CartItem>>) {
    cart.value = cart.value.mapNotNull {
        if (it.item.id != item.id) it else it.copy(quantity = it.quantity - 1).takeIf { c -> c.quantity > 0 }
    }
}

/** A known barcode puts its article in the cart (true); an unknown one is left to link or create. */
internal fun addScannedToCart(code: String, itemsList: List<KioskItem>, cart: MutableState<List<CartItem>>): Boolean {
    // Only the scanned code is trimmed; the stored barcodes are compared as they are. The first
    // article in list order wins if two share a code, and an article without a barcode never
    // matches.
    val item = itemsList.firstOrNull { it.barcode == code.trim() } ?: return false
    addToCart(item, cart)
    return true
}

/**
 * Books on the portal and in the local DB. The local book takes it even when the portal fails:
 * the money is in the box, and a session Schichtstart opened offline is unknown to the portal.
 */
internal suspend fun bookTransaction(
    sessionId: Long,
    type: TransactionType,
    amountCents: Int,
    purpose: String?,
    donorName: String?,
    itemsJson: String?,
    dbHelper: TeamDatabaseHelper,
    context: Any?
) {
    // The portal call is awaited first, and the local insert follows whatever the result. A slow
    // portal therefore also delays the local booking, and the Result only decides which Toast
    // appears.
    val res = ApiClient.addTransaction(sessionId, type.name, amountCents, purpose, donorName, itemsJson)
    dbHelper.addTransaction(sessionId, type, amountCents, purpose, donorName = donorName, itemsJson = itemsJson)
    res.onSuccess {
        Toast.makeText(context, "✅ $purpose: ${euro(amountCents)} gebucht", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(context, "$purpose: ${euro(amountCents)} nur lokal gebucht (Portal: ${e.message})", Toast.LENGTH_LONG).show()
    }
}

/**
 * Serialises the cart as a JSON array of id, name, quantity, unit price and line total. It builds
 * a readable purpose such as "Verkauf: 2× Kaffee, 1× Brezel" and books the sum of the line totals
 * as one SALE.
 */
internal suspend fun bookSale(
    cart: MutableState<List<CartItem>>,
    sessionId: Long,
    dbHelper: TeamDatabaseHelper,
    context: Any?
) {
    // Taking the list once means the JSON, the purpose and the amount all describe the same cart,
    // even if the cart state changes during the suspending call.
    val items = cart.value
    val json = JSONArray()
    items.forEach {
        json.put(JSONObject().put("id", it.item.id).put("name", it.item.name).put("quantity", it.quantity)
            .put("price_cents", it.item.priceCents).put("total_cents", it.totalCents))
    }
    val purpose = "Verkauf: " + items.joinToString(", ") { "${it.quantity}× ${it.item.name}" }
    // Example: Kaffee at 150 cents ×2 gives 300, and Brezel at 200 cents ×1 gives 200, so the SALE
    // is booked with amountCents 500.
    bookTransaction(sessionId, TransactionType.SALE, items.sumOf { it.totalCents }, purpose, null,
        json.toString(), dbHelper, context)
    // The cart is emptied after bookTransaction returns, which happens for both portal outcomes;
    // the caller's reload then lists the new transaction.
    cart.value = emptyList()
}

/**
 * Returns false without booking when the amount can't be parsed. A donor name that is blank after
 * trimming is sent as null. Both inputs are cleared only after a booking.
 */
internal suspend fun bookDonation(
    amountInput: MutableState<String>,
    donorInput: MutableState<String>,
    sessionId: Long,
    dbHelper: TeamDatabaseHelper,
    context: Any?
): Boolean {
    // `also` shows the refusal and still yields false as the return value.
    val cents = parseEuroCents(amountInput.value) ?: return false.also { refuseAmount(context, "Spende") }
    bookTransaction(sessionId, TransactionType.DONATION, cents, "Spende",
        donorInput.value.trim().ifEmpty { null }, null, dbHelper, context)
    amountInput.value = ""
    donorInput.value = ""
    return true
}

/** Purchase price × quantity of the selected article leaves the box as a PAYOUT. */
internal suspend fun bookPurchaseReceipt(
    selectedItemForReceipt: MutableState<KioskItem?>,
    itemCostInput: MutableState<String>,
    itemQtyInput: MutableState<String>,
    sessionId: Long,
    dbHelper: TeamDatabaseHelper,
    context: Any?
): Boolean {
    // Without a selected article nothing is booked and no message is shown.
    val item = selectedItemForReceipt.value ?: return false
    val cost = parseEuroCents(itemCostInput.value) ?: return false.also { refuseAmount(context, "Einkaufspreis") }
    // The quantity must be a positive whole number, so "0", "-1" and "1,5" are refused.
    val qty = itemQtyInput.value.trim().toIntOrNull()?.takeIf { it > 0 }
        ?: return false.also { Toast.makeText(context, "Ungültige Menge – bitte eine ganze Zahl eingeben.", Toast.LENGTH_LONG).show() }
    // The JSON records the article, its barcode and the unit cost, so the PAYOUT can be traced
    // back to what was bought.
    val json = JSONObject().put("id", item.id).put("name", item.name).put("barcode", item.barcode)
        .put("quantity", qty).put("cost_cents", cost).toString()
    // Example: a cost of 80 cents × quantity 24 books a PAYOUT of 1920 cents, which shows as 19,20
    // €.
    bookTransaction(sessionId, TransactionType.PAYOUT, cost * qty, "Einkauf: $qty× ${item.name}", null,
        json, dbHelper, context)
    // Clearing the selection hides the receipt section. The cost and quantity inputs are left as
    // they are and are filled again when an article's Einkauf button is tapped.
    selectedItemForReceipt.value = null
    return true
}

/** The article the create dialog describes, or null (with a message) when a field is refused. */
internal fun buildNewArticle(
    name: String,
    category: ItemCategory,
    priceInput: String,
    costInput: String,
    barcode: String?,
    context: Any?
): KioskItem? {
    // The checks run in the order name, sale price, purchase price, and only the first field that
    // fails is reported.
    if (name.isBlank()) {
        Toast.makeText(context, "Bitte einen Artikelnamen eingeben.", Toast.LENGTH_LONG).show()
        return null
    }
    val price = parseEuroCents(priceInput) ?: return null.also { refuseAmount(context, "Verkaufspreis") }
    val cost = parseEuroCents(costInput) ?: return null.also { refuseAmount(context, "Einkaufspreis") }
    // The icon follows the category. Because this `when` is an expression, it must cover every
    // ItemCategory value, so a new category needs a branch here before the code compiles.
    val icon = when (category) {
        ItemCategory.HOT_DRINKS -> "☕"
        ItemCategory.COLD_DRINKS -> "🥤"
        ItemCategory.SNACKS -> "🥨"
        ItemCategory.SWEETS -> "🍫"
    }
    // With a barcode the id comes from it: barcode 4001234 gives "art-4001234". Without one, the
    // current epoch milliseconds are used, and two articles created with the same barcode get the
    // same id.
    val id = "art-" + (barcode ?: System.currentTimeMillis().toString())
    return KioskItem(id, name.trim(), category, priceCents = price, costCents = cost, barcode = barcode, icon = icon)
}

/**
 * Holds the raw texts typed for one article in the inventory dialog. All three start empty, and an
 * article whose count is blank counts as not counted.
 */
internal data class InventoryInput(val count: String = "", val batchNumber: String = "", val mhdDate: String = "")

/** Sends the counted articles (those with a count typed in); a non-numeric count is refused. */
internal suspend fun sendInventory(
    itemsList: List<KioskItem>,
    inputs: Map<String, InventoryInput>,
    prefs: TeamPreferences,
    context: Any?
): Boolean {
    /**
     * Only articles with trackInventory and a non-blank count are taken, each paired with its
     * input. Inputs kept for articles that are no longer in the list are ignored.
     */
    val counted = itemsList.filter { it.trackInventory }
        .mapNotNull { item -> inputs[item.id]?.takeIf { it.count.isNotBlank() }?.let { item to it } }
    if (counted.isEmpty()) {
        Toast.makeText(context, "Keine Anzahl eingetragen.", Toast.LENGTH_LONG).show()
        return false
    }
    /**
     * Every count is checked before anything is sent, so one bad count blocks the whole inventory.
     * Negative numbers and non-integers are refused, 0 is accepted, and the first bad article in
     * list order is named.
     */
    counted.firstOrNull { (_, input) -> input.count.trim().toIntOrNull()?.takeIf { it >= 0 } == null }?.let { (item, _) ->
        Toast.makeText(context, "Ungültige Anzahl bei ${item.name} – bitte eine ganze Zahl eingeben.", Toast.LENGTH_LONG).show()
        return false
    }
    val syncItems = counted.map { (item, input) ->
        val qty = input.count.trim().toInt()
        val batch = input.batchNumber.trim().ifEmpty { null }
        val mhd = input.mhdDate.trim().ifEmpty { null }
        InventorySyncItem(
            itemId = item.id,
            itemName = item.name,
            countedQuantity = qty,
            batches = if (batch == null && mhd == null) emptyList()
            else listOf(InventoryBatchEntry(batchNumber = batch, quantity = qty, mhdDate = mhd))
        )
    }
    /**
     * A missing member name is sent as an empty string. The Boolean is the Result's isSuccess, so
     * the dialog closes only when the portal accepted the inventory.
     */
    return ApiClient.submitDetailedInventorySync(syncItems, prefs.memberName.orEmpty())
        .onSuccess { Toast.makeText(context, "✅ Inventur gesendet (${syncItems.size} Artikel)", Toast.LENGTH_SHORT).show() }
        .onFailure { e -> Toast.makeText(context, "Inventur fehlgeschlagen: ${e.message}", Toast.LENGTH_LONG).show() }
        .isSuccess
}

/**
 * All values are in cents. expected is what the session totals say the box should hold. diff is
 * counted minus expected, positive for a surplus and negative for a shortfall. base stays in the
 * box, skim is taken out, and base + skim always equals the counted amount.
 */
internal data class CloseFigures(val expectedCents: Int, val diffCents: Int, val baseCents: Int, val skimCents: Int)

internal fun closeFigures(session: CashSession, countedCents: Int): CloseFigures {
    /**
     * Example: float 5000 + sales 12000 + donations 1500 + fees 300 − payouts 1920 gives 16880
     * expected.
     */
    val expected = session.openingFloatCents + session.totalSalesCents + session.totalDonationsCents +
        session.totalLibraryFeesCents - session.totalPayoutsCents
    // The opening float stays in the box for the next shift, unless less than that was counted.
    val base = minOf(session.openingFloatCents, countedCents)
    /**
     * Continuing the example with 17000 counted: diff is +120, base is 5000 and skim is 12000.
     * With only 3000 counted, base is 3000 and skim is 0. The screen also calls this with 0
     * counted just to read expectedCents, which doesn't depend on the counted amount.
     */
    return CloseFigures(expected, countedCents - expected, base, countedCents - base)
}

/**
 * Closes the active session on the portal and locally and ends the shift. The local close and
 * the end of the shift don't wait for the portal, so a session opened offline can be closed too.
 */
internal suspend fun closeSession(
    countedInput: MutableState<String>,
    notes: String?,
    dbHelper: TeamDatabaseHelper,
    prefs: TeamPreferences,
    context: Any?
): CloseFigures? {
    // The amount is parsed before the session is looked up, so a bad amount is reported even when
    // there is no session.
    val counted = parseEuroCents(countedInput.value) ?: return null.also { refuseAmount(context, "Kassenbestand") }
    // The session is read again from the database instead of the screen state, so the figures use
    // the totals as they stand at the moment of closing.
    val session = loadActiveSession(dbHelper, prefs) ?: return null.also {
        Toast.makeText(context, "Keine aktive Kassensitzung gefunden.", Toast.LENGTH_LONG).show()
    }
    val f = closeFigures(session, counted)
    // The portal gets the close figures together with the session totals and the expected amount.
    // Its Result is used only for the closing message.
    val res = ApiClient.closeCashSession(
        session.id, counted, f.diffCents, f.baseCents, f.skimCents, session.totalSalesCents,
        session.totalDonationsCents, session.totalLibraryFeesCents, session.totalPayoutsCents, f.expectedCents, notes
    )
    // The local close, clearing the shift and cancelling the reminder run in this order whatever
    // the portal returned.
    dbHelper.closeCashSession(session.id, counted, f.diffCents, f.baseCents, f.skimCents, notes)
    prefs.clearShift()
    ShiftReminderManager.cancelReminder(context)
    // Empty on success. Otherwise the portal's error message is added to the Toast.
    val portalNote = res.exceptionOrNull()?.let { " – nur lokal, Portal: ${it.message}" }.orEmpty()
    Toast.makeText(
        context,
        "Kasse geschlossen. Differenz ${euro(f.diffCents, signed = true)}, in der Kasse ${euro(f.baseCents)}, " +
            "abgeschöpft ${euro(f.skimCents)}$portalNote",
        Toast.LENGTH_LONG
    ).show()
    // A non-null result tells the dialog to close and go to the shift start; null means nothing
    // was closed.
    return f
}

/**
 * Gives the German label for each transaction type. The transaction list uses it as the title when
 * a transaction has no purpose, and in the detail line of every transaction.
 */
private fun typeLabel(type: TransactionType): String = when (type) {
    TransactionType.SALE -> "Verkauf"
    TransactionType.DONATION -> "Spende"
    TransactionType.LIBRARY_FEE -> "Bibliothek"
    TransactionType.PAYOUT -> "Auszahlung"
}

/**
 * Without a session id in the preferences, the screen shows only a hint and a button to the shift
 * start. Otherwise it loads its data once, puts the scan field, member check and article grid on
 * the left and the cart, receipt, donation, totals and bookings on the right, and then draws
 * whichever dialogs are flagged. Every booking runs in the screen's coroutine scope and is
 * followed by a reload.
 */
@Composable
fun KasseScreen(onGoToShiftStart: () -> Unit) {
    val prefs = TeamPreferences.instance
    val dbHelper = TeamDatabaseHelper.instance
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // State is kept with remember, so it survives recomposition but is lost, inputs included, once
    // the screen leaves the composition.
    val itemsList = remember { mutableStateOf<List<KioskItem>>(emptyList()) }
    val activeSession = remember { mutableStateOf<CashSession?>(null) }
    val cart = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    val scanInput = remember { mutableStateOf("") }
    // Holds the last scanned code that matched no article. It feeds the hint card and both the
    // link and create dialogs, and it is cleared when one of them finishes or the card is
    // dismissed.
    val unknownBarcode = remember { mutableStateOf<String?>(null) }
    val selectedItemForReceipt = remember { mutableStateOf<KioskItem?>(null) }
    val itemCostInput = remember { mutableStateOf("") }
    val itemQtyInput = remember { mutableStateOf("1") }
    val showLinkBarcodePicker = remember { mutableStateOf(false) }
    val showCreateArticleDialog = remember { mutableStateOf(false) }
    val newArticleName = remember { mutableStateOf("") }
    val newArticleCategory = remember { mutableStateOf(ItemCategory.COLD_DRINKS) }
    val newArticlePrice = remember { mutableStateOf("") }
    val newArticleCost = remember { mutableStateOf("") }
    // These three holders are handed to scanClubMemberBarcode. The member dialog shows only while
    // the flag is set and a member is present.
    val scannedClubMember = remember { mutableStateOf<ClubMemberVerification?>(null) }
    val scannedMemberQrToken = remember { mutableStateOf("") }
    val showClubMemberDialog = remember { mutableStateOf(false) }
    // Set to true when the free coffee is confirmed, which disables the confirm button so it can't
    // be tapped twice. It is handed to redeemMemberCoffee together with the dialog flag.
    val isMemberRedeeming = remember { mutableStateOf(false) }
    val memberCardInput = remember { mutableStateOf("") }
    val donationInput = remember { mutableStateOf("") }
    val donorInput = remember { mutableStateOf("") }
    val transactions = remember { mutableStateOf<List<CashTransaction>>(emptyList()) }
    val showInventoryDialog = remember { mutableStateOf(false) }
    val inventoryInputs = remember { mutableStateOf<Map<String, InventoryInput>>(emptyMap()) }
    val showCloseDialog = remember { mutableStateOf(false) }
    val countedInput = remember { mutableStateOf("") }
    val closeNotes = remember { mutableStateOf("") }

    // Read from the preferences on every composition. All remember calls come before the early
    // return, so the same remembered values exist in both branches.
    val sessionId = prefs.activeSessionId
    if (sessionId == null) {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            Text("Keine aktive Kasse", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = LorriZaDarkRed)
            Text("Bitte zuerst im Schichtstart eine Schicht mit Kasse beginnen.", color = TextSecondary)
            Button(onClick = onGoToShiftStart) { Text("Zum Schichtstart") }
        }
        return
    }

    // Reloads articles and session through refreshKioskItems, and the session's transactions from
    // the local database. The transactions are read synchronously, so a local booking shows up at
    // once.
    fun reloadAll() {
        refreshKioskItems(dbHelper, coroutineScope, itemsList, activeSession, prefs)
        transactions.value = dbHelper.getTransactionsForSession(sessionId)
    }

    // The booking and the reload run one after the other in the same coroutine, so the reload sees
    // the rows the booking wrote. The reload also runs when the booking refused its input.
    fun launchAndReload(block: suspend () -> Unit) {
        coroutineScope.launch { block(); reloadAll() }
    }

    // With the key Unit, this runs once each time the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reloadAll() }

    // The session as of this composition. When it is null, the close button is disabled and the
    // shift totals are hidden.
    val session = activeSession.value
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text("Kasse", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = LorriZaDarkRed)
                Text(
                    if (session == null) "Sitzung $sessionId (lokal nicht gefunden)"
                    else "${session.volunteerName} · seit ${session.startTime ?: "–"} · Wechselgeld ${euro(session.openingFloatCents)}",
                    fontSize = 12.sp, color = TextSecondary
                )
            }
            OutlinedButton(onClick = { reloadAll() }) { Text("Aktualisieren") }
            OutlinedButton(onClick = { inventoryInputs.value = emptyMap(); showInventoryDialog.value = true }) { Text("Inventur") }
            // Opening the close dialog clears its inputs and reloads first, so the expected amount
            // it shows uses fresh totals.
            Button(
                onClick = { countedInput.value = ""; closeNotes.value = ""; reloadAll(); showCloseDialog.value = true },
                enabled = session != null
            ) { Text("Kasse schließen") }
        }

        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(0.58f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A matched code clears any earlier unknown-barcode hint, and an unmatched code
                // replaces it.
                SubmitField(scanInput, "Barcode scannen", "OK") { code ->
                    unknownBarcode.value = if (addScannedToCart(code, itemsList.value, cart)) null else code
                }
                unknownBarcode.value?.let { bc ->
                    Card(colors = CardDefaults.cardColors(containerColor = LorriZaCream)) {
                        Row(
                            Modifier.fillMaxWidth().padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("Unbekannter Barcode $bc", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            OutlinedButton(onClick = { showLinkBarcodePicker.value = true }) { Text("Mit Artikel verknüpfen") }
                            // Clears name, price and cost before the dialog opens, but keeps the
                            // category chosen last.
                            Button(onClick = {
                                listOf(newArticleName, newArticlePrice, newArticleCost).forEach { it.value = "" }
                                showCreateArticleDialog.value = true
                            }) { Text("Neuer Artikel") }
                            TextButton(onClick = { unknownBarcode.value = null }) { Text("✕") }
                        }
                    }
                }
                // The card token is checked in a coroutine with no reload afterwards, because
                // nothing is booked until the member dialog is confirmed.
                SubmitField(memberCardInput, "Mitgliedsausweis", "Prüfen") { token ->
                    coroutineScope.launch {
                        scanClubMemberBarcode(token, scannedClubMember, scannedMemberQrToken, showClubMemberDialog, context)
                    }
                }
                // Adaptive(150.dp) fits as many columns of at least 150 dp as the width allows.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by id keeps each card tied to its article when the list is replaced
                    // after a refresh. Lazy layouts throw on duplicate keys, so article ids must
                    // be unique.
                    items(itemsList.value, key = { it.id }) { item ->
                        Card(onClick = { addToCart(item, cart) }, colors = CardDefaults.cardColors(containerColor = LorriZaCream)) {
                            Column(Modifier.padding(10.dp)) {
                                Text(item.icon, fontSize = 26.sp)
                                Text(item.name, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 2)
                                Text(euro(item.priceCents), color = LorriZaRed, fontWeight = FontWeight.SemiBold)
                                if (item.trackInventory) Text("Bestand: ${item.stockQuantity}", fontSize = 11.sp, color = TextSecondary)
                                // Prefills the purchase price with a dot as decimal separator
                                // whatever the device locale: 80 cents becomes "0.80". The
                                // quantity is reset to 1.
                                TextButton(onClick = {
                                    selectedItemForReceipt.value = item
                                    itemCostInput.value = String.format(Locale.US, "%.2f", item.costCents / 100.0)
                                    itemQtyInput.value = "1"
                                }) { Text("Einkauf", fontSize = 11.sp) }
                            }
                        }
                    }
                }
            }

            LazyColumn(Modifier.weight(0.42f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Section("Warenkorb") {
                        if (cart.value.isEmpty()) Text("Artikel antippen oder scannen.", fontSize = 12.sp, color = TextSecondary)
                        cart.value.forEach { c ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("${c.quantity}× ${c.item.name}", Modifier.weight(1f))
                                Text(euro(c.totalCents))
                                TextButton(onClick = { removeOneFromCart(c.item, cart) }) { Text("−") }
                            }
                        }
                        HorizontalDivider()
                        // The sum is recomputed from the cart on each composition, using the same
                        // line totals that bookSale books.
                        TotalRow("Summe", cart.value.sumOf { it.totalCents }, bold = true)
                        Button(
                            onClick = { launchAndReload { bookSale(cart, sessionId, dbHelper, context) } },
                            enabled = cart.value.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = AccentGreen),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Bezahlt") }
                    }
                }
                // The receipt section exists only while an article is selected.
                selectedItemForReceipt.value?.let { item ->
                    item {
                        Section("Einkaufsbeleg: ${item.icon} ${item.name}") {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Field(itemCostInput, "EK-Preis (€)", Modifier.weight(1f), amount = true)
                                Field(itemQtyInput, "Menge", Modifier.weight(1f))
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(
                                    onClick = {
                                        launchAndReload {
                                            bookPurchaseReceipt(selectedItemForReceipt, itemCostInput, itemQtyInput, sessionId, dbHelper, context)
                                        }
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = AccentAmber)
                                ) { Text("Als Auszahlung buchen") }
                                TextButton(onClick = { selectedItemForReceipt.value = null }) { Text("Abbrechen") }
                            }
                        }
                    }
                }
                item {
                    Section("Spende") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Field(donationInput, "Betrag (€)", Modifier.weight(1f), amount = true)
                            Field(donorInput, "Name (optional)", Modifier.weight(1f))
                        }
                        Button(onClick = { launchAndReload { bookDonation(donationInput, donorInput, sessionId, dbHelper, context) } }) {
                            Text("Spende buchen")
                        }
                    }
                }
                session?.let { s ->
                    item {
                        Section("Summen der Schicht") {
                            TotalRow("Wechselgeld", s.openingFloatCents)
                            TotalRow("Verkäufe", s.totalSalesCents)
                            TotalRow("Spenden", s.totalDonationsCents)
                            TotalRow("Bibliotheksgebühren", s.totalLibraryFeesCents)
                            // Payouts are shown as negative because they leave the box; the
                            // expected amount below subtracts them.
                            TotalRow("Auszahlungen", -s.totalPayoutsCents)
                            HorizontalDivider()
                            // closeFigures is called with 0 counted only to get expectedCents.
                            TotalRow("Soll in der Kasse", closeFigures(s, 0).expectedCents, bold = true)
                        }
                    }
                }
                item { Text("Buchungen (${transactions.value.size})", fontWeight = FontWeight.Bold) }
                // Payouts are shown negated and in red, and every other type in green. The time is
                // the transaction's epoch-millisecond timestamp formatted as HH:mm.
                items(transactions.value, key = { it.id }) { t ->
                    val payout = t.type == TransactionType.PAYOUT
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(t.purpose ?: typeLabel(t.type), fontSize = 13.sp)
                            Text(
                                "${typeLabel(t.type)} · ${SimpleDateFormat("HH:mm", Locale.GERMAN).format(Date(t.timestamp))}" +
                                    (t.donorOrMemberName?.let { " · $it" } ?: ""),
                                fontSize = 11.sp, color = TextSecondary
                            )
                        }
                        Text(
                            euro(if (payout) -t.amountCents else t.amountCents),
                            color = if (payout) LorriZaRed else AccentGreen, fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }

    // Tapping an article hands it and the unknown code, together with the screen's state holders,
    // to linkBarcodeToItem. The hint is cleared after that call returns.
    if (showLinkBarcodePicker.value) {
        val bc = unknownBarcode.value.orEmpty()
        KasseDialog("Barcode $bc verknüpfen mit …", showLinkBarcodePicker) {
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                items(itemsList.value, key = { it.id }) { itm ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            coroutineScope.launch {
                                linkBarcodeToItem(itm, bc, dbHelper, context, coroutineScope, itemsList, activeSession, prefs,
                                    selectedItemForReceipt, itemCostInput, itemQtyInput, showLinkBarcodePicker)
                                unknownBarcode.value = null
                            }
                        }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("${itm.icon}  ${itm.name}", Modifier.weight(1f))
                        Text(itm.barcode ?: "ohne Barcode", fontSize = 11.sp, color = TextSecondary)
                    }
                }
            }
        }
    }

    // buildNewArticle checks the fields first. On a refusal, return@KasseDialog leaves the dialog
    // open with its inputs. A valid article goes to createNewArticle together with its own
    // purchase price.
    if (showCreateArticleDialog.value) {
        val bc = unknownBarcode.value
        KasseDialog("Neuer Artikel" + (bc?.let { " ($it)" } ?: ""), showCreateArticleDialog, "Anlegen", {
            val newItem = buildNewArticle(newArticleName.value, newArticleCategory.value, newArticlePrice.value,
                newArticleCost.value, bc, context) ?: return@KasseDialog
            coroutineScope.launch {
                createNewArticle(newItem, dbHelper, newItem.costCents, context, coroutineScope, itemsList, activeSession,
                    prefs, selectedItemForReceipt, itemCostInput, itemQtyInput, showCreateArticleDialog, newArticleName)
                unknownBarcode.value = null
            }
        }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(newArticleName, "Name")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One chip for each category. Selecting one replaces the previous choice, so
                    // exactly one is always selected.
                    ItemCategory.entries.forEach { cat ->
                        FilterChip(
                            selected = newArticleCategory.value == cat,
                            onClick = { newArticleCategory.value = cat },
                            label = { Text(cat.label, fontSize = 11.sp) }
                        )
                    }
                }
                Field(newArticlePrice, "Verkaufspreis (€)", amount = true)
                Field(newArticleCost, "Einkaufspreis (€)", amount = true)
            }
        }
    }

    val member = scannedClubMember.value
    if (showClubMemberDialog.value && member != null) {
        KasseDialog("Vereinsmitglied", showClubMemberDialog, "☕ Freikaffee buchen", {
            isMemberRedeeming.value = true
            launchAndReload {
                redeemMemberCoffee(prefs, member, dbHelper, context, scannedMemberQrToken, isMemberRedeeming, showClubMemberDialog)
            }
        }, confirmEnabled = !isMemberRedeeming.value) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(member.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Mitgliedsnummer ${member.memberNumber}", color = TextSecondary)
                Text(
                    "Freikaffees übrig: ${member.freeCoffeesRemaining}",
                    color = if (member.freeCoffeesRemaining > 0) AccentGreen else LorriZaRed,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

    // The dialog closes and the screen reloads only when sendInventory returns true. On a refusal
    // or a portal failure the typed inputs stay so they can be corrected.
    if (showInventoryDialog.value) {
        KasseDialog("Inventur", showInventoryDialog, "Inventur senden", {
            coroutineScope.launch {
                if (sendInventory(itemsList.value, inventoryInputs.value, prefs, context)) {
                    showInventoryDialog.value = false
                    reloadAll()
                }
            }
        }) {
            LazyColumn(Modifier.heightIn(max = 460.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Uses the same trackInventory filter as sendInventory, so every row shown can be
                // sent.
                items(itemsList.value.filter { it.trackInventory }, key = { it.id }) { item ->
                    val input = inventoryInputs.value[item.id] ?: InventoryInput()
                    // Assigns a new map with this article's entry replaced, so the state change is
                    // observed and the other rows keep their inputs.
                    fun update(new: InventoryInput) { inventoryInputs.value = inventoryInputs.value + (item.id to new) }
                    Text("${item.icon} ${item.name} (Bestand ${item.stockQuantity})", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Turns red only for text that isn't an integer. "-1" passes this check
                        // but is refused by sendInventory.
                        OutlinedTextField(
                            input.count, { update(input.copy(count = it)) }, Modifier.weight(0.8f), label = { Text("Anzahl") },
                            isError = input.count.isNotBlank() && input.count.trim().toIntOrNull() == null, singleLine = true
                        )
                        OutlinedTextField(
                            input.batchNumber, { update(input.copy(batchNumber = it)) }, Modifier.weight(1f),
                            label = { Text("Charge") }, singleLine = true
                        )
                        OutlinedTextField(
                            input.mhdDate, { update(input.copy(mhdDate = it)) }, Modifier.weight(1.2f),
                            label = { Text("MHD (JJJJ-MM-TT)") }, singleLine = true
                        )
                    }
                }
            }
        }
    }

    // Shown only with a local session, because both the preview and closeFigures need its totals.
    if (showCloseDialog.value && session != null) {
        KasseDialog("Kasse schließen", showCloseDialog, "Abschließen", {
            coroutineScope.launch {
                // A blank note is passed as null. The dialog leaves for the shift start only when
                // closeSession reports a close.
                if (closeSession(countedInput, closeNotes.value.trim().ifEmpty { null }, dbHelper, prefs, context) != null) {
                    showCloseDialog.value = false
                    onGoToShiftStart()
                }
            }
        }) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TotalRow("Soll in der Kasse", closeFigures(session, 0).expectedCents, bold = true)
                Field(countedInput, "Gezählter Kassenbestand (€)", amount = true)
                // The difference, base and skim are previewed live, and only while the counted
                // text parses as an amount.
                parseEuroCents(countedInput.value)?.let { counted ->
                    val f = closeFigures(session, counted)
                    TotalRow("Differenz", f.diffCents, bold = true, signed = true)
                    TotalRow("Bleibt in der Kasse", f.baseCents)
                    TotalRow("Abschöpfung", f.skimCents)
                }
                Field(closeNotes, "Notiz (optional)")
            }
        }
    }
}

/** A text field with a button; Enter submits too, as barcode scanners end a code with it. */
@Composable
private fun SubmitField(state: MutableState<String>, label: String, button: String, onSubmit: (String) -> Unit) {
    // Trims the text and clears the field before calling onSubmit, and ignores empty input.
    // Scanning the same code twice therefore submits it twice.
    val submit = {
        val text = state.value.trim()
        state.value = ""
        if (text.isNotEmpty()) onSubmit(text)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            state.value, { state.value = it }, singleLine = true, label = { Text(label) },
            modifier = Modifier.weight(1f).onPreviewKeyEvent {
                // The preview handler sees Enter before the text field does. It consumes only the
                // KeyDown, and every other key passes through.
                if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { submit(); true } else false
            }
        )
        OutlinedButton(onClick = submit) { Text(button) }
    }
}

/** An amount field turns red while its text is no amount. */
@Composable
private fun Field(state: MutableState<String>, label: String, modifier: Modifier = Modifier, amount: Boolean = false) {
    // An empty field is not marked as an error, so optional amounts start without red.
    OutlinedTextField(
        state.value, { state.value = it }, modifier, label = { Text(label) }, singleLine = true,
        isError = amount && state.value.isNotEmpty() && parseEuroCents(state.value) == null
    )
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // A card with a bold title above its content, used for each block in the right column.
    Card {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun KasseDialog(
    title: String,
    shown: MutableState<Boolean>,
    confirm: String? = null,
    onConfirm: () -> Unit = {},
    confirmEnabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // Tapping outside or on Abbrechen sets the flag to false. The confirm button appears only when
    // a label is given, and onConfirm doesn't close the dialog itself, so each caller decides when
    // to close it.
    AlertDialog(
        onDismissRequest = { shown.value = false },
        title = { Text(title) },
        text = content,
        confirmButton = { if (confirm != null) Button(onClick = onConfirm, enabled = confirmEnabled) { Text(confirm) } },
        dismissButton = { TextButton(onClick = { shown.value = false }) { Text("Abbrechen") } }
    )
}

/**
 * One label and amount row. Bold applies to both texts, and signed adds a plus to positive amounts
 * through euro.
 */
@Composable
private fun TotalRow(label: String, cents: Int, bold: Boolean = false, signed: Boolean = false) {
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), fontWeight = weight)
        Text(euro(cents, signed), fontWeight = weight)
    }
}
