package org.lorriza.team.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {
    /**
     * Re-read from AppConfig on every access, so a changed base URL applies to the next request
     * without rebuilding this object.
     */
    private val BASE_URL: String get() = AppConfig.baseUrl
    /**
     * This applies separately to connecting and to each read. A slow response that keeps sending
     * data can therefore take longer than 6 s in total.
     */
    private const val TIMEOUT_MS = 6_000

    /** Opens an HTTP connection with timeouts set and, if configured, the team API key header applied. */
    private fun openConnection(url: URL): HttpURLConnection {
        // The cast throws ClassCastException unless the URL uses http or https, so the base URL
        // must use one of those schemes.
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        // The key is read on every connection, so a key changed in AppConfig applies to the next
        // request.
        val token = AppConfig.teamApiKey
        // An empty key means the header is left off entirely. A key made only of spaces is still
        // sent.
        if (token.isNotEmpty()) {
            conn.setRequestProperty("X-App-Token", token)
        }
        return conn
    }

    /**
     * Each public call runs its ...Io counterpart on Dispatchers.IO, so it can be called from the
     * main thread. Failures come back inside the Result.
     */
    suspend fun fetchTodayRoster(): Result<TodayRoster> = withContext(Dispatchers.IO) { fetchTodayRosterIo() }

    suspend fun fetchTodayShifts(): Result<List<ShiftItem>> = withContext(Dispatchers.IO) { fetchTodayShiftsIo() }

    suspend fun assignEventSlot(
        slotId: Int,
        memberName: String,
        memberId: Int? = null,
        notes: String? = null
    ): Result<Int> = withContext(Dispatchers.IO) { assignEventSlotIo(slotId, memberName, memberId, notes) }

    suspend fun fetchMembers(): Result<List<TeamMember>> = withContext(Dispatchers.IO) { fetchMembersIo() }

    suspend fun fetchArticles(): Result<List<KioskItem>> = withContext(Dispatchers.IO) { fetchArticlesIo() }

    suspend fun fetchLatestFloat(): Result<Int> = withContext(Dispatchers.IO) { fetchLatestFloatIo() }

    suspend fun startCashSession(
        shiftId: Int?,
        volunteerName: String,
        date: String,
        startTime: String?,
        openingFloatCents: Int
    ): Result<Long> = withContext(Dispatchers.IO) { startCashSessionIo(shiftId, volunteerName, date, startTime, openingFloatCents) }

    suspend fun addTransaction(
        sessionId: Long,
        type: String,
        amountCents: Int,
        purpose: String?,
        donorName: String?,
        itemsJson: String?,
        receiptPhotoUrl: String? = null
    ): Result<Long> = withContext(Dispatchers.IO) { addTransactionIo(sessionId, type, amountCents, purpose, donorName, itemsJson, receiptPhotoUrl) }

    suspend fun linkBarcode(itemId: String, barcode: String): Result<Boolean> = withContext(Dispatchers.IO) { linkBarcodeIo(itemId, barcode) }

    suspend fun saveArticle(item: KioskItem): Result<Boolean> = withContext(Dispatchers.IO) { saveArticleIo(item) }

    /** Submits per-item inventory counts. */
    suspend fun submitDetailedInventorySync(
        items: List<InventorySyncItem>,
        countedBy: String,
        notes: String? = null,
        location: String = "Beispielweg (Nordbezirk)"
    ): Result<Boolean> = withContext(Dispatchers.IO) { submitDetailedInventorySyncIo(items, countedBy, notes, location) }

    /** Submits basic item counts keyed by item. */
    suspend fun submitInventorySync(
        countedItems: Map<String, Int>,
        countedBy: String,
        notes: String? = null,
        location: String = "Beispielweg (Nordbezirk)"
    ): Result<Boolean> = withContext(Dispatchers.IO) { submitInventorySyncIo(countedItems, countedBy, notes, location) }

    /**
     * All amounts are in cents and passed on unchanged. This call does not check that the figures
     * agree with each other.
     */
    suspend fun closeCashSession(
        sessionId: Long,
        countedCents: Int,
        diffCents: Int,
        baseCents: Int,
        skimCents: Int,
        salesCents: Int,
        donationsCents: Int,
        libraryFeesCents: Int,
        payoutsCents: Int,
        expectedCents: Int,
        notes: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) { closeCashSessionIo(sessionId, countedCents, diffCents, baseCents, skimCents, salesCents, donationsCents, libraryFeesCents, payoutsCents, expectedCents, notes) }

    /** Fetches the active cash session as raw JSON. */
    suspend fun getActiveCashSession(): Result<JSONObject> = withContext(Dispatchers.IO) { getActiveCashSessionIo() }

    suspend fun fetchActiveCashSession(): Result<CashSession?> = withContext(Dispatchers.IO) { fetchActiveCashSessionIo() }

    suspend fun transferCashSession(
        sessionId: Long,
        newVolunteerName: String,
        note: String? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) { transferCashSessionIo(sessionId, newVolunteerName, note) }

    suspend fun submitInventory(
        countedBy: String,
        date: String,
        items: Map<String, Int>,
        notes: String?
    ): Result<Long> = withContext(Dispatchers.IO) { submitInventoryIo(countedBy, date, items, notes) }

    // ── Library (Buchausleihe) ────────────────────────────────────────────

    /** Searches library books matching [query]. */
    suspend fun searchLibraryBooks(query: String?): Result<List<LibraryBook>> = withContext(Dispatchers.IO) { searchLibraryBooksIo(query) }

    /** Records a book borrowing with the collected [feeCents]. */
    suspend fun borrowBook(
        isbn: String,
        title: String,
        borrowerName: String,
        borrowerContact: String?,
        feeCents: Int
    ): Result<String> = withContext(Dispatchers.IO) { borrowBookIo(isbn, title, borrowerName, borrowerContact, feeCents) }

    /** Mark a book as returned. */
    suspend fun returnBook(isbn: String): Result<Boolean> = withContext(Dispatchers.IO) { returnBookIo(isbn) }

    // ── Club member QR verification ──────────────────────────────────────

    suspend fun verifyClubMember(qrToken: String): Result<ClubMemberVerification> = withContext(Dispatchers.IO) { verifyClubMemberIo(qrToken) }

    suspend fun redeemMemberCoffee(qrToken: String, sessionId: String?): Result<Int> = withContext(Dispatchers.IO) { redeemMemberCoffeeIo(qrToken, sessionId) }
}
