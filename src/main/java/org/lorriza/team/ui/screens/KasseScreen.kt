package org.lorriza.team.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

// ── Amounts ───────────────────────────────────────────────────────────────

// Euro inputs are read with parseEuroCents (LibraryScreen.kt), the package's one parser.

internal fun euro(cents: Int): String = String.format(Locale.GERMANY, "%.2f €", cents / 100.0)

private fun refuseAmount(context: Any?, what: String) {
    Toast.makeText(context, "Ungültiger Betrag bei $what – bitte z. B. 2,50 eingeben.", Toast.LENGTH_LONG).show()
}

// ── Session and articles ──────────────────────────────────────────────────

/** The local copy of the session prefs point at; the local DB keeps it under the portal's id. */
internal fun loadActiveSession(dbHelper: TeamDatabaseHelper, prefs: TeamPreferences): CashSession? =
    dbHelper.getActiveCashSession()?.takeIf { it.id == prefs.activeSessionId }

internal fun refreshKioskItems(
    dbHelper: TeamDatabaseHelper,
    coroutineScope: CoroutineScope,
    itemsList: MutableState<List<KioskItem>>,
    activeSession: MutableState<CashSession?>,
    prefs: TeamPreferences
) {
    // The cache is shown at once, so the list works offline and reflects local writes right away.
    itemsList.value = dbHelper.getAllKioskItems()
    activeSession.value = loadActiveSession(dbHelper, prefs)
    coroutineScope.launch {
        ApiClient.fetchArticles().onSuccess { articles ->
            dbHelper.saveKioskItems(articles)
            itemsList.value = dbHelper.getAllKioskItems()
        }
    }
}

// ── Cart, scan and bookings ───────────────────────────────────────────────

internal fun addToCart(item: KioskItem, cart: MutableState<List<CartItem>>) {
    cart.value = if (cart.value.none { it.item.id == item.id }) {
        cart.value + CartItem(item, 1)
    } else {
        cart.value.map { if (it.item.id == item.id) it.copy(quantity = it.quantity + 1) else it }
    }
}

private fun removeOneFromCart(item: KioskItem, cart: MutableState<List<CartItem>>) {
    cart.value = cart.value.mapNotNull {
        if (it.item.id != item.id) it else it.copy(quantity = it.quantity - 1).takeIf { c -> c.quantity > 0 }
    }
}

/** A known barcode puts its article in the cart (true); an unknown one is left to link or create. */
internal fun addScannedToCart(code: String, itemsList: List<KioskItem>, cart: MutableState<List<CartItem>>): Boolean {
    val item = itemsList.firstOrNull { it.barcode == code.trim() } ?: return false
    addToCart(item, cart)
    return true
}

/**
 * Books on the portal, then in the local DB. A refused booking stays out of the local totals too,
 * so both keep the same figures and the user can try again.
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
): Boolean = ApiClient.addTransaction(sessionId, type.name, amountCents, purpose, donorName, itemsJson)
    .onSuccess {
        dbHelper.addTransaction(sessionId, type, amountCents, purpose, donorName = donorName, itemsJson = itemsJson)
        Toast.makeText(context, "✅ $purpose: ${euro(amountCents)} gebucht", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(context, "Buchung fehlgeschlagen: ${e.message}", Toast.LENGTH_LONG).show()
    }.isSuccess

internal suspend fun bookSale(
    cart: MutableState<List<CartItem>>,
    sessionId: Long,
    dbHelper: TeamDatabaseHelper,
    context: Any?
): Boolean {
    val items = cart.value
    val json = JSONArray()
    items.forEach {
        json.put(JSONObject().put("id", it.item.id).put("name", it.item.name).put("quantity", it.quantity)
            .put("price_cents", it.item.priceCents).put("total_cents", it.totalCents))
    }
    val purpose = "Verkauf: " + items.joinToString(", ") { "${it.quantity}× ${it.item.name}" }
    val ok = bookTransaction(sessionId, TransactionType.SALE, items.sumOf { it.totalCents }, purpose, null,
        json.toString(), dbHelper, context)
    if (ok) cart.value = emptyList()
    return ok
}

internal suspend fun bookDonation(
    amountInput: MutableState<String>,
    donorInput: MutableState<String>,
    sessionId: Long,
    dbHelper: TeamDatabaseHelper,
    context: Any?
): Boolean {
    val cents = parseEuroCents(amountInput.value) ?: return false.also { refuseAmount(context, "Spende") }
    val ok = bookTransaction(sessionId, TransactionType.DONATION, cents, "Spende",
        donorInput.value.trim().ifEmpty { null }, null, dbHelper, context)
    if (ok) {
        amountInput.value = ""
        donorInput.value = ""
    }
    return ok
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
    val item = selectedItemForReceipt.value ?: return false
    val cost = parseEuroCents(itemCostInput.value) ?: return false.also { refuseAmount(context, "Einkaufspreis") }
    val qty = itemQtyInput.value.trim().toIntOrNull()?.takeIf { it > 0 }
        ?: return false.also { Toast.makeText(context, "Ungültige Menge – bitte eine ganze Zahl eingeben.", Toast.LENGTH_LONG).show() }
    val json = JSONObject().put("id", item.id).put("name", item.name).put("barcode", item.barcode)
        .put("quantity", qty).put("cost_cents", cost).toString()
    val ok = bookTransaction(sessionId, TransactionType.PAYOUT, cost * qty, "Einkauf: $qty× ${item.name}", null,
        json, dbHelper, context)
    if (ok) selectedItemForReceipt.value = null
    return ok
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
    if (name.isBlank()) {
        Toast.makeText(context, "Bitte einen Artikelnamen eingeben.", Toast.LENGTH_LONG).show()
        return null
    }
    val price = parseEuroCents(priceInput) ?: return null.also { refuseAmount(context, "Verkaufspreis") }
    val cost = parseEuroCents(costInput) ?: return null.also { refuseAmount(context, "Einkaufspreis") }
    val icon = when (category) {
        ItemCategory.HOT_DRINKS -> "☕"
        ItemCategory.COLD_DRINKS -> "🥤"
        ItemCategory.SNACKS -> "🥨"
        ItemCategory.SWEETS -> "🍫"
    }
    val id = "art-" + (barcode ?: System.currentTimeMillis().toString())
    return KioskItem(id, name.trim(), category, priceCents = price, costCents = cost, barcode = barcode, icon = icon)
}

// ── Inventory ─────────────────────────────────────────────────────────────

internal data class InventoryInput(val count: String = "", val batchNumber: String = "", val mhdDate: String = "")

/** Sends the counted articles (those with a count typed in); a non-numeric count is refused. */
internal suspend fun sendInventory(
    itemsList: List<KioskItem>,
    inputs: Map<String, InventoryInput>,
    prefs: TeamPreferences,
    context: Any?
): Boolean {
    val counted = itemsList.filter { it.trackInventory }
        .mapNotNull { item -> inputs[item.id]?.takeIf { it.count.isNotBlank() }?.let { item to it } }
    if (counted.isEmpty()) {
        Toast.makeText(context, "Keine Anzahl eingetragen.", Toast.LENGTH_LONG).show()
        return false
    }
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
    return ApiClient.submitDetailedInventorySync(syncItems, prefs.memberName.orEmpty())
        .onSuccess { Toast.makeText(context, "✅ Inventur gesendet (${syncItems.size} Artikel)", Toast.LENGTH_SHORT).show() }
        .onFailure { e -> Toast.makeText(context, "Inventur fehlgeschlagen: ${e.message}", Toast.LENGTH_LONG).show() }
        .isSuccess
}

// ── Closing ───────────────────────────────────────────────────────────────

internal data class CloseFigures(val expectedCents: Int, val diffCents: Int, val baseCents: Int, val skimCents: Int)

internal fun closeFigures(session: CashSession, countedCents: Int): CloseFigures {
    val expected = session.openingFloatCents + session.totalSalesCents + session.totalDonationsCents +
        session.totalLibraryFeesCents - session.totalPayoutsCents
    // The opening float stays in the box for the next shift, unless less than that was counted.
    val base = minOf(session.openingFloatCents, countedCents)
    return CloseFigures(expected, countedCents - expected, base, countedCents - base)
}

/**
 * Closes the active session on the portal, then locally, and ends the shift. A portal failure
 * leaves everything open so the close can be repeated.
 */
internal suspend fun closeSession(
    countedInput: MutableState<String>,
    notes: String?,
    dbHelper: TeamDatabaseHelper,
    prefs: TeamPreferences,
    context: Any?
): CloseFigures? {
    val counted = parseEuroCents(countedInput.value) ?: return null.also { refuseAmount(context, "Kassenbestand") }
    val session = loadActiveSession(dbHelper, prefs) ?: return null.also {
        Toast.makeText(context, "Keine aktive Kassensitzung gefunden.", Toast.LENGTH_LONG).show()
    }
    val f = closeFigures(session, counted)
    val res = ApiClient.closeCashSession(
        session.id, counted, f.diffCents, f.baseCents, f.skimCents, session.totalSalesCents,
        session.totalDonationsCents, session.totalLibraryFeesCents, session.totalPayoutsCents, f.expectedCents, notes
    )
    res.onFailure { e ->
        Toast.makeText(context, "Abschluss fehlgeschlagen: ${e.message}", Toast.LENGTH_LONG).show()
        return null
    }
    dbHelper.closeCashSession(session.id, counted, f.diffCents, f.baseCents, f.skimCents, notes)
    prefs.clearShift()
    ShiftReminderManager.cancelReminder(context)
    Toast.makeText(
        context,
        "Kasse geschlossen. Differenz ${euro(f.diffCents)}, in der Kasse ${euro(f.baseCents)}, abgeschöpft ${euro(f.skimCents)}",
        Toast.LENGTH_LONG
    ).show()
    return f
}

// ── Screen ────────────────────────────────────────────────────────────────

private fun typeLabel(type: TransactionType): String = when (type) {
    TransactionType.SALE -> "Verkauf"
    TransactionType.DONATION -> "Spende"
    TransactionType.LIBRARY_FEE -> "Bibliothek"
    TransactionType.PAYOUT -> "Auszahlung"
}

@Composable
fun KasseScreen(onGoToShiftStart: () -> Unit) {
    val prefs = TeamPreferences.instance
    val dbHelper = TeamDatabaseHelper.instance
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    val itemsList = remember { mutableStateOf<List<KioskItem>>(emptyList()) }
    val activeSession = remember { mutableStateOf<CashSession?>(null) }
    val cart = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    val scanInput = remember { mutableStateOf("") }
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
    val scannedClubMember = remember { mutableStateOf<ClubMemberVerification?>(null) }
    val scannedMemberQrToken = remember { mutableStateOf("") }
    val showClubMemberDialog = remember { mutableStateOf(false) }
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

    val sessionId = prefs.activeSessionId
    if (sessionId == null) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            Text("Keine aktive Kasse", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = LorriZaDarkRed)
            Text("Bitte zuerst im Schichtstart eine Schicht mit Kasse beginnen.", color = TextSecondary)
            Button(onClick = onGoToShiftStart) { Text("Zum Schichtstart") }
        }
        return
    }

    fun reloadAll() {
        refreshKioskItems(dbHelper, coroutineScope, itemsList, activeSession, prefs)
        transactions.value = dbHelper.getTransactionsForSession(sessionId)
    }

    fun submitScan() {
        val code = scanInput.value.trim()
        if (code.isEmpty()) return
        unknownBarcode.value = if (addScannedToCart(code, itemsList.value, cart)) null else code
        scanInput.value = ""
    }

    fun submitMemberCard() {
        val token = memberCardInput.value.trim()
        if (token.isEmpty()) return
        memberCardInput.value = ""
        coroutineScope.launch {
            scanClubMemberBarcode(token, scannedClubMember, scannedMemberQrToken, showClubMemberDialog, context)
        }
    }

    LaunchedEffect(Unit) { reloadAll() }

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
            Button(
                onClick = { countedInput.value = ""; closeNotes.value = ""; reloadAll(); showCloseDialog.value = true },
                enabled = session != null,
                colors = ButtonDefaults.buttonColors(containerColor = LorriZaRed)
            ) { Text("Kasse schließen") }
        }

        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Left: scan fields and the articles
            Column(Modifier.weight(0.58f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = scanInput.value,
                        onValueChange = { scanInput.value = it },
                        label = { Text("Barcode scannen") },
                        singleLine = true,
                        modifier = Modifier.weight(1f).onPreviewKeyEvent {
                            // Scanners end a code with Enter.
                            if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { submitScan(); true } else false
                        }
                    )
                    Button(onClick = { submitScan() }) { Text("OK") }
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
                            Button(onClick = {
                                newArticleName.value = ""
                                newArticlePrice.value = ""
                                newArticleCost.value = ""
                                showCreateArticleDialog.value = true
                            }) { Text("Neuer Artikel") }
                            TextButton(onClick = { unknownBarcode.value = null }) { Text("✕") }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = memberCardInput.value,
                        onValueChange = { memberCardInput.value = it },
                        label = { Text("Mitgliedsausweis") },
                        singleLine = true,
                        modifier = Modifier.weight(1f).onPreviewKeyEvent {
                            if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { submitMemberCard(); true } else false
                        }
                    )
                    OutlinedButton(onClick = { submitMemberCard() }) { Text("Prüfen") }
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(itemsList.value, key = { it.id }) { item ->
                        Card(
                            onClick = { addToCart(item, cart) },
                            colors = CardDefaults.cardColors(containerColor = LorriZaCream)
                        ) {
                            Column(Modifier.padding(10.dp)) {
                                Text(item.icon, fontSize = 26.sp)
                                Text(item.name, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 2)
                                Text(euro(item.priceCents), color = LorriZaRed, fontWeight = FontWeight.SemiBold)
                                if (item.trackInventory) Text("Bestand: ${item.stockQuantity}", fontSize = 11.sp, color = TextSecondary)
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

            // Right: cart, receipt, donation, totals and the session's bookings
            LazyColumn(Modifier.weight(0.42f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Card {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Warenkorb", fontWeight = FontWeight.Bold)
                            if (cart.value.isEmpty()) Text("Artikel antippen oder scannen.", fontSize = 12.sp, color = TextSecondary)
                            cart.value.forEach { c ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("${c.quantity}× ${c.item.name}", Modifier.weight(1f))
                                    Text(euro(c.totalCents))
                                    TextButton(onClick = { removeOneFromCart(c.item, cart) }) { Text("−") }
                                }
                            }
                            HorizontalDivider()
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Summe", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                                Text(euro(cart.value.sumOf { it.totalCents }), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            }
                            Button(
                                onClick = { coroutineScope.launch { bookSale(cart, sessionId, dbHelper, context); reloadAll() } },
                                enabled = cart.value.isNotEmpty(),
                                colors = ButtonDefaults.buttonColors(containerColor = AccentGreen),
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("Bezahlt") }
                        }
                    }
                }
                selectedItemForReceipt.value?.let { item ->
                    item {
                        Card(colors = CardDefaults.cardColors(containerColor = LorriZaCream)) {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text("Einkaufsbeleg: ${item.icon} ${item.name}", fontWeight = FontWeight.Bold)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    OutlinedTextField(
                                        value = itemCostInput.value,
                                        onValueChange = { itemCostInput.value = it },
                                        label = { Text("EK-Preis (€)") },
                                        isError = parseEuroCents(itemCostInput.value) == null,
                                        singleLine = true,
                                        modifier = Modifier.weight(1f)
                                    )
                                    OutlinedTextField(
                                        value = itemQtyInput.value,
                                        onValueChange = { itemQtyInput.value = it },
                                        label = { Text("Menge") },
                                        singleLine = true,
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Button(onClick = {
                                        coroutineScope.launch {
                                            bookPurchaseReceipt(selectedItemForReceipt, itemCostInput, itemQtyInput, sessionId, dbHelper, context)
                                            reloadAll()
                                        }
                                    }, colors = ButtonDefaults.buttonColors(containerColor = AccentAmber)) { Text("Als Auszahlung buchen") }
                                    TextButton(onClick = { selectedItemForReceipt.value = null }) { Text("Abbrechen") }
                                }
                            }
                        }
                    }
                }
                item {
                    Card {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Spende", fontWeight = FontWeight.Bold)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedTextField(
                                    value = donationInput.value,
                                    onValueChange = { donationInput.value = it },
                                    label = { Text("Betrag (€)") },
                                    isError = donationInput.value.isNotEmpty() && parseEuroCents(donationInput.value) == null,
                                    singleLine = true,
                                    modifier = Modifier.weight(1f)
                                )
                                OutlinedTextField(
                                    value = donorInput.value,
                                    onValueChange = { donorInput.value = it },
                                    label = { Text("Name (optional)") },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            Button(onClick = {
                                coroutineScope.launch {
                                    if (bookDonation(donationInput, donorInput, sessionId, dbHelper, context)) reloadAll()
                                }
                            }) { Text("Spende buchen") }
                        }
                    }
                }
                session?.let { s ->
                    item {
                        Card {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text("Summen der Schicht", fontWeight = FontWeight.Bold)
                                TotalRow("Wechselgeld", s.openingFloatCents)
                                TotalRow("Verkäufe", s.totalSalesCents)
                                TotalRow("Spenden", s.totalDonationsCents)
                                TotalRow("Bibliotheksgebühren", s.totalLibraryFeesCents)
                                TotalRow("Auszahlungen", -s.totalPayoutsCents)
                                HorizontalDivider()
                                TotalRow("Soll in der Kasse", closeFigures(s, 0).expectedCents, bold = true)
                            }
                        }
                    }
                }
                item { Text("Buchungen (${transactions.value.size})", fontWeight = FontWeight.Bold) }
                items(transactions.value, key = { it.id }) { t ->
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
                            euro(if (t.type == TransactionType.PAYOUT) -t.amountCents else t.amountCents),
                            color = if (t.type == TransactionType.PAYOUT) LorriZaRed else AccentGreen,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }

    if (showLinkBarcodePicker.value) {
        val bc = unknownBarcode.value.orEmpty()
        AlertDialog(
            onDismissRequest = { showLinkBarcodePicker.value = false },
            title = { Text("Barcode $bc verknüpfen mit …") },
            text = {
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
                            Text(itm.icon, fontSize = 20.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(itm.name, Modifier.weight(1f))
                            Text(itm.barcode ?: "ohne Barcode", fontSize = 11.sp, color = TextSecondary)
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showLinkBarcodePicker.value = false }) { Text("Abbrechen") } }
        )
    }

    if (showCreateArticleDialog.value) {
        val bc = unknownBarcode.value
        AlertDialog(
            onDismissRequest = { showCreateArticleDialog.value = false },
            title = { Text("Neuer Artikel" + (bc?.let { " ($it)" } ?: "")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(newArticleName.value, { newArticleName.value = it }, label = { Text("Name") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        ItemCategory.entries.forEach { cat ->
                            FilterChip(
                                selected = newArticleCategory.value == cat,
                                onClick = { newArticleCategory.value = cat },
                                label = { Text(cat.label, fontSize = 11.sp) }
                            )
                        }
                    }
                    OutlinedTextField(
                        newArticlePrice.value, { newArticlePrice.value = it },
                        label = { Text("Verkaufspreis (€)") }, singleLine = true,
                        isError = newArticlePrice.value.isNotEmpty() && parseEuroCents(newArticlePrice.value) == null
                    )
                    OutlinedTextField(
                        newArticleCost.value, { newArticleCost.value = it },
                        label = { Text("Einkaufspreis (€)") }, singleLine = true,
                        isError = newArticleCost.value.isNotEmpty() && parseEuroCents(newArticleCost.value) == null
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    val newItem = buildNewArticle(newArticleName.value, newArticleCategory.value, newArticlePrice.value,
                        newArticleCost.value, bc, context) ?: return@Button
                    coroutineScope.launch {
                        createNewArticle(newItem, dbHelper, newItem.costCents, context, coroutineScope, itemsList, activeSession,
                            prefs, selectedItemForReceipt, itemCostInput, itemQtyInput, showCreateArticleDialog, newArticleName)
                        unknownBarcode.value = null
                    }
                }) { Text("Anlegen") }
            },
            dismissButton = { TextButton(onClick = { showCreateArticleDialog.value = false }) { Text("Abbrechen") } }
        )
    }

    val member = scannedClubMember.value
    if (showClubMemberDialog.value && member != null) {
        AlertDialog(
            onDismissRequest = { showClubMemberDialog.value = false },
            title = { Text("Vereinsmitglied") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(member.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Mitgliedsnummer ${member.memberNumber}", color = TextSecondary)
                    Text(
                        "Freikaffees übrig: ${member.freeCoffeesRemaining}",
                        color = if (member.freeCoffeesRemaining > 0) AccentGreen else LorriZaRed,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        isMemberRedeeming.value = true
                        coroutineScope.launch {
                            redeemMemberCoffee(prefs, member, dbHelper, context, scannedMemberQrToken, isMemberRedeeming,
                                showClubMemberDialog)
                            reloadAll()
                        }
                    },
                    enabled = !isMemberRedeeming.value
                ) { Text("☕ Freikaffee buchen") }
            },
            dismissButton = { TextButton(onClick = { showClubMemberDialog.value = false }) { Text("Schließen") } }
        )
    }

    if (showInventoryDialog.value) {
        val tracked = itemsList.value.filter { it.trackInventory }
        AlertDialog(
            onDismissRequest = { showInventoryDialog.value = false },
            title = { Text("Inventur") },
            text = {
                LazyColumn(Modifier.heightIn(max = 460.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(tracked, key = { it.id }) { item ->
                        val input = inventoryInputs.value[item.id] ?: InventoryInput()
                        fun update(new: InventoryInput) { inventoryInputs.value = inventoryInputs.value + (item.id to new) }
                        Column {
                            Text("${item.icon} ${item.name} (Bestand ${item.stockQuantity})", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                OutlinedTextField(
                                    input.count, { update(input.copy(count = it)) }, label = { Text("Anzahl") }, singleLine = true,
                                    isError = input.count.isNotBlank() && input.count.trim().toIntOrNull() == null,
                                    modifier = Modifier.weight(0.8f)
                                )
                                OutlinedTextField(
                                    input.batchNumber, { update(input.copy(batchNumber = it)) }, label = { Text("Charge") },
                                    singleLine = true, modifier = Modifier.weight(1f)
                                )
                                OutlinedTextField(
                                    input.mhdDate, { update(input.copy(mhdDate = it)) }, label = { Text("MHD (JJJJ-MM-TT)") },
                                    singleLine = true, modifier = Modifier.weight(1.2f)
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    coroutineScope.launch {
                        if (sendInventory(itemsList.value, inventoryInputs.value, prefs, context)) {
                            showInventoryDialog.value = false
                            reloadAll()
                        }
                    }
                }) { Text("Inventur senden") }
            },
            dismissButton = { TextButton(onClick = { showInventoryDialog.value = false }) { Text("Abbrechen") } }
        )
    }

    if (showCloseDialog.value && session != null) {
        val counted = parseEuroCents(countedInput.value)
        AlertDialog(
            onDismissRequest = { showCloseDialog.value = false },
            title = { Text("Kasse schließen") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    TotalRow("Soll in der Kasse", closeFigures(session, 0).expectedCents, bold = true)
                    OutlinedTextField(
                        countedInput.value, { countedInput.value = it },
                        label = { Text("Gezählter Kassenbestand (€)") }, singleLine = true,
                        isError = countedInput.value.isNotEmpty() && counted == null
                    )
                    if (counted != null) {
                        val f = closeFigures(session, counted)
                        TotalRow("Differenz", f.diffCents, bold = true)
                        TotalRow("Bleibt in der Kasse", f.baseCents)
                        TotalRow("Abschöpfung", f.skimCents)
                    }
                    OutlinedTextField(closeNotes.value, { closeNotes.value = it }, label = { Text("Notiz (optional)") })
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            if (closeSession(countedInput, closeNotes.value.trim().ifEmpty { null }, dbHelper, prefs, context) != null) {
                                showCloseDialog.value = false
                                onGoToShiftStart()
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = LorriZaRed)
                ) { Text("Abschließen") }
            },
            dismissButton = { TextButton(onClick = { showCloseDialog.value = false }) { Text("Abbrechen") } }
        )
    }
}

@Composable
private fun TotalRow(label: String, cents: Int, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
        Text(euro(cents), fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}
