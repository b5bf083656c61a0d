/*
 * Exercises the cash-register screen's functions against a PortalStub opened for each test. Each
 * test checks that bookings land in the local TeamDatabaseHelper and, where a portal session
 * exists, in the portal's session totals. Tests start a shift through startSession, which opens it
 * on the portal and mirrors it locally under the same id. They then call the screen functions
 * directly, with Compose state holders as the form fields. Sales, donations, payouts and library
 * fees all feed the session totals that closeFigures and closeSession compare with the counted
 * cash. One test opens the shift only locally, to show that booking and closing work without the
 * portal knowing the id.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lorriza.team.PortalStub
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.CartItem
import org.lorriza.team.data.CashSession
import org.lorriza.team.data.ClubMemberVerification
import org.lorriza.team.data.ItemCategory
import org.lorriza.team.data.KioskItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TransactionType

class KasseScreenTest {
    /**
     * Both getters read the singletons on every access, so helpers and assertions share one
     * database and one preferences object.
     */
    private val db get() = TeamDatabaseHelper.instance
    private val prefs get() = TeamPreferences.instance

    /** Starts a session the way Schichtstart does: the portal's id, mirrored locally. */
    private suspend fun startSession(floatCents: Int = 5000): Long {
        val today = LocalDate.now().toString()
        // The portal assigns the id; syncServerCashSession stores the same id locally, so local
        // and portal totals can be compared for one session.
        val id = ApiClient.startCashSession(null, "Anna Test", today, "10:00", floatCents).getOrThrow()
        db.syncServerCashSession(CashSession(id, null, "Anna Test", today, "10:00", null, floatCents))
        // Marks the shift as open in preferences; the close test shows closeSession clearing both
        // values again.
        prefs.activeSessionId = id
        prefs.cashActive = true
        prefs.memberName = "Anna Test"
        return id
    }

    /**
     * Non-null assertion: this fails if the portal has no open session.
     */
    private suspend fun portalSession(): CashSession = ApiClient.fetchActiveCashSession().getOrThrow()!!

    /** Waits for the portal's articles, as the screen's first refresh does. */
    private suspend fun loadItems(items: MutableState<List<KioskItem>>, session: MutableState<CashSession?>) =
        coroutineScope { refreshKioskItems(db, this, items, session, prefs) }

    @Test
    fun `sale books the cart total with its items and empties the cart`() = PortalStub().use {
        runBlocking {
            val id = startSession()
            val items = mutableStateOf<List<KioskItem>>(emptyList())
            val session = mutableStateOf<CashSession?>(null)
            loadItems(items, session)
            // Limonade comes only from the portal's list, saved into the local articles.
            assertTrue(items.value.any { it.id == "limonade" })
            val cart = mutableStateOf<List<CartItem>>(emptyList())
            val kaffee = items.value.first { it.id == "kaffee" }
            // Adding kaffee twice ends up as one entry with quantity 2 in the booked items JSON;
            // with the kuchen, the three adds total 500 cents.
            addToCart(kaffee, cart)
            addToCart(kaffee, cart)
            addToCart(items.value.first { it.id == "kuchen" }, cart)
            assertEquals(500, cart.value.sumOf { it.totalCents })

            // bookSale books one SALE for the cart total, writes each article id and quantity into
            // itemsJson, clears the cart and raises both the local and the portal sales totals.
            bookSale(cart, id, db, null)

            assertTrue(cart.value.isEmpty())
            val sale = db.getTransactionsForSession(id).first()
            assertEquals(TransactionType.SALE, sale.type)
            assertEquals(500, sale.amountCents)
            val json = JSONArray(sale.itemsJson)
            assertEquals(listOf("kaffee" to 2, "kuchen" to 1),
                (0 until json.length()).map { json.getJSONObject(it).let { o -> o.getString("id") to o.getInt("quantity") } })
            assertEquals(500, loadActiveSession(db, prefs)!!.totalSalesCents)
            assertEquals(500, portalSession().totalSalesCents)
        }
    }

    @Test
    fun `donation books the amount and donor, an empty or non-numeric amount is refused`() = PortalStub().use {
        runBlocking {
            val id = startSession()
            val amount = mutableStateOf("")
            val donor = mutableStateOf("Frau Nowak")
            // An empty amount and a non-numeric one both return false and book nothing, so the
            // donation total stays 0.
            assertFalse(bookDonation(amount, donor, id, db, null))
            amount.value = "zwei Euro"
            assertFalse(bookDonation(amount, donor, id, db, null))
            assertEquals(0, loadActiveSession(db, prefs)!!.totalDonationsCents)

            // Comma decimals are accepted: 2,50 becomes 250 cents.
            amount.value = "2,50"
            assertTrue(bookDonation(amount, donor, id, db, null))

            val donation = db.getTransactionsForSession(id).first()
            assertEquals(TransactionType.DONATION, donation.type)
            assertEquals(250, donation.amountCents)
            assertEquals("Frau Nowak", donation.donorOrMemberName)
            assertEquals(250, portalSession().totalDonationsCents)
        }
    }

    @Test
    fun `unknown barcode linked to an article is selected for a purchase receipt booked as payout`() = PortalStub().use {
        runBlocking {
            val id = startSession()
            val items = mutableStateOf<List<KioskItem>>(emptyList())
            val session = mutableStateOf<CashSession?>(null)
            loadItems(items, session)
            val cart = mutableStateOf<List<CartItem>>(emptyList())
            // The nanoTime suffix makes the barcode differ between runs, so it is not yet linked
            // to any article and addScannedToCart returns false.
            val code = "40099${System.nanoTime() % 100_000_000}"
            assertFalse(addScannedToCart(code, items.value, cart))

            val selected = mutableStateOf<KioskItem?>(null)
            val cost = mutableStateOf("")
            val qty = mutableStateOf("")
            val picker = mutableStateOf(true)
            // Linking closes the picker, selects the article and prefills its unit cost in dot
            // notation. The barcode is also saved on the portal's article, so the next scan finds
            // it.
            linkBarcodeToItem(items.value.first { it.id == "brezel" }, code, db, null, this, items, session, prefs,
                selected, cost, qty, picker)
            assertFalse(picker.value)
            assertEquals("0.45", cost.value)
            assertTrue(addScannedToCart(code, items.value, cart))
            assertEquals("brezel", cart.value.single().item.id)
            assertEquals(code, ApiClient.fetchArticles().getOrThrow().first { it.id == "brezel" }.barcode)

            qty.value = "10"
            // A cost of 0.45 times quantity 10 books a 450-cent PAYOUT, whose itemsJson is a
            // single object with the article id; the selection is then cleared.
            assertTrue(bookPurchaseReceipt(selected, cost, qty, id, db, null))
            assertNull(selected.value)
            val payout = db.getTransactionsForSession(id).first()
            assertEquals(TransactionType.PAYOUT, payout.type)
            assertEquals(450, payout.amountCents)
            assertEquals("brezel", JSONObject(payout.itemsJson).getString("id"))
            assertEquals(450, portalSession().totalPayoutsCents)
        }
    }

    @Test
    fun `unknown barcode creates a new article`() = PortalStub().use {
        runBlocking {
            startSession()
            val items = mutableStateOf<List<KioskItem>>(emptyList())
            val session = mutableStateOf<CashSession?>(null)
            val code = "40088${System.nanoTime() % 100_000_000}"
            // buildNewArticle returns null while the cost is empty; with price 2,20 and cost 1,10
            // it builds the article.
            assertNull(buildNewArticle("Mate", ItemCategory.COLD_DRINKS, "2,20", "", code, null))
            val newItem = buildNewArticle("Mate", ItemCategory.COLD_DRINKS, "2,20", "1,10", code, null)!!

            val selected = mutableStateOf<KioskItem?>(null)
            val cost = mutableStateOf("")
            val qty = mutableStateOf("")
            val dialog = mutableStateOf(true)
            val name = mutableStateOf("Mate")
            // Creating the article closes the dialog, selects it and fills cost as 1.10; scanning
            // the new barcode then yields its 2,20 price as 220 cents.
            createNewArticle(newItem, db, newItem.costCents, null, this, items, session, prefs, selected, cost, qty,
                dialog, name)

            assertFalse(dialog.value)
            assertEquals("1.10", cost.value)
            assertEquals(newItem, selected.value)
            val cart = mutableStateOf<List<CartItem>>(emptyList())
            assertTrue(addScannedToCart(code, items.value, cart))
            assertEquals(220, cart.value.single().totalCents)
            assertEquals("Mate", ApiClient.fetchArticles().getOrThrow().first { it.barcode == code }.name)
        }
    }

    @Test
    fun `member coffee is redeemed until none is left, then refused`() = PortalStub().use {
        runBlocking {
            val id = startSession()
            val member = mutableStateOf<ClubMemberVerification?>(null)
            val token = mutableStateOf("")
            val dialog = mutableStateOf(false)
            val redeeming = mutableStateOf(false)
            val before = db.getTransactionsForSession(id).size

            // Each round scans the member card, which opens the dialog, and then redeems;
            // redeeming is set true first, and each round expects it reset to false.
            repeat(3) {
                scanClubMemberBarcode("CLUB-0001", member, token, dialog, null)
                assertTrue(dialog.value)
                redeeming.value = true
                redeemMemberCoffee(prefs, member.value!!, db, null, token, redeeming, dialog)
                assertFalse(redeeming.value)
            }

            // Two free coffees in the seed: the third stays refused with the dialog open.
            assertEquals(0, member.value!!.freeCoffeesRemaining)
            assertTrue(dialog.value)
            val booked = db.getTransactionsForSession(id)
            assertEquals(before + 2, booked.size)
            // Each successful redemption is booked as a zero-amount SALE transaction.
            assertTrue(booked.take(2).all { it.type == TransactionType.SALE && it.amountCents == 0 })
        }
    }

    @Test
    fun `inventory sends the counts with batch and best-before date`() = PortalStub().use {
        runBlocking {
            startSession()
            val items = mutableStateOf<List<KioskItem>>(emptyList())
            val session = mutableStateOf<CashSession?>(null)
            loadItems(items, session)
            // A count that is not a number makes sendInventory return false.
            val bad = mapOf("wasser" to InventoryInput(count = "zwanzig"))
            assertFalse(sendInventory(items.value, bad, prefs, null))

            val inputs = mapOf(
                "wasser" to InventoryInput(count = "20", batchNumber = "L-42", mhdDate = "2026-03-31"),
                "kuchen" to InventoryInput(count = "3")
            )
            // kuchen carries only a count, showing that batch and best-before date may be left
            // out; the sent counts become the portal's stock quantities.
            assertTrue(sendInventory(items.value, inputs, prefs, null))

            val stock = ApiClient.fetchArticles().getOrThrow().associate { it.id to it.stockQuantity }
            assertEquals(20, stock["wasser"])
            assertEquals(3, stock["kuchen"])
        }
    }

    @Test
    fun `close figures count payouts and library fees and keep at most the counted sum`() {
        val s = CashSession(1, null, "A", "2025-01-01", "10:00", null, openingFloatCents = 5000,
            totalSalesCents = 1250, totalDonationsCents = 300, totalLibraryFeesCents = 200, totalPayoutsCents = 450)
        // Expected is 5000 + 1250 + 300 + 200 − 450 = 6300, and diff is counted minus expected.
        // Base is the opening float capped at the counted sum, and skim is the rest: 6250 gives
        // base 5000 and skim 1250, while 4000 gives base 4000 and skim 0.
        assertEquals(CloseFigures(expectedCents = 6300, diffCents = -50, baseCents = 5000, skimCents = 1250),
            closeFigures(s, 6250))
        assertEquals(CloseFigures(expectedCents = 6300, diffCents = -2300, baseCents = 4000, skimCents = 0),
            closeFigures(s, 4000))
    }

    @Test
    fun `close books the figures on the portal and locally and ends the shift`() = PortalStub().use {
        runBlocking {
            val id = startSession(floatCents = 5000)
            val cart = mutableStateOf(listOf(CartItem(KioskItem("kuchen", "Kuchen", ItemCategory.SWEETS, priceCents = 200), 3)))
            bookSale(cart, id, db, null)
            // Library fees add to the expected cash and payouts subtract from it.
            bookTransaction(id, TransactionType.LIBRARY_FEE, 150, "Ausleihe", "Leser", null, db, null)
            bookTransaction(id, TransactionType.PAYOUT, 400, "Einkauf", null, null, db, null)
            val counted = mutableStateOf("abc")
            // An unparseable count returns null and leaves the shift open.
            assertNull(closeSession(counted, null, db, prefs, null))
            assertEquals(id, prefs.activeSessionId)

            counted.value = "54,00"
            val f = closeSession(counted, "Abend", db, prefs, null)!!

            // 5000 + 600 + 150 − 400 = 5350 expected; 5400 counted
            assertEquals(CloseFigures(5350, 50, 5000, 400), f)
            assertNull(prefs.activeSessionId)
            assertFalse(prefs.cashActive)
            assertNull(db.getActiveCashSession()?.takeIf { it.id == id })
            assertNull(ApiClient.fetchActiveCashSession().getOrThrow())
            assertEquals(5000, ApiClient.fetchLatestFloat().getOrThrow())
        }
    }

    @Test
    fun `a session opened offline is booked and closed locally`() = PortalStub().use {
        runBlocking {
            // What Schichtstart does when the portal does not answer: the portal never hears of this id.
            val id = db.startCashSession(null, "Anna Test", LocalDate.now().toString(), "10:00", 5000)
            prefs.activeSessionId = id
            prefs.cashActive = true
            val cart = mutableStateOf(listOf(CartItem(KioskItem("tee", "Tee", ItemCategory.HOT_DRINKS, priceCents = 120), 2)))

            bookSale(cart, id, db, null)

            assertTrue(cart.value.isEmpty())
            assertEquals(240, loadActiveSession(db, prefs)!!.totalSalesCents)
            // 52,40 is the 5000 float plus 240 in sales, so the difference is 0.
            assertEquals(0, closeSession(mutableStateOf("52,40"), null, db, prefs, null)!!.diffCents)
            assertNull(prefs.activeSessionId)
            assertNull(db.getActiveCashSession()?.takeIf { it.id == id })
        }
    }
}
