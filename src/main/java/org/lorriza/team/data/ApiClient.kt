/*
 * Turns the app's actions into JSON requests to a portal and turns the answers into the app's data
 * classes: roster, members, kiosk articles, cash sessions, inventory counts, library lending and
 * club member QR checks. The base URL and API key come from AppConfig. Each public suspend
 * function moves to Dispatchers.IO and calls a private blocking counterpart, which builds a
 * payload, sends it through request and reads one field or parses a list. Each counterpart wraps
 * its work in runCatching, so timeouts, non-2xx answers and missing or malformed fields come back
 * as a failed Result rather than being thrown. No state is kept between calls, and each request
 * opens and closes its own connection.
 */
package org.lorriza.team.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /**
     * A getter rather than a stored value, so AppConfig.baseUrl is read again on every request and
     * a changed base URL applies to the next call; endpoints are appended by plain concatenation,
     * so the base URL must end where an endpoint name can follow directly.
     */
    private val BASE_URL: String get() = AppConfig.baseUrl
    /**
     * Used for both the connect and the read timeout, so a request can wait about 6 seconds to
     * connect and then up to 6 seconds per read before failing with a timeout exception.
     */
    private const val TIMEOUT_MS = 6_000

    /** Opens an HTTP connection with timeouts set and, if configured, the team API key header applied. */
    private fun openConnection(url: URL): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        // The key is read anew for every connection; when it is empty no token header is sent at
        // all.
        val token = AppConfig.teamApiKey
        if (token.isNotEmpty()) {
            conn.setRequestProperty("X-App-Token", token)
        }
        return conn
    }

    suspend fun fetchTodayRoster(): Result<TodayRoster> = withContext(Dispatchers.IO) { fetchTodayRosterIo() }

    /**
     * Makes the same roster request as fetchTodayRoster and drops the parsed events, so it still
     * downloads and parses the whole roster.
     */
    suspend fun fetchTodayShifts(): Result<List<ShiftItem>> = withContext(Dispatchers.IO) { fetchTodayShiftsIo() }

    /**
     * On success the Result holds the assignment id the portal returns; memberId and notes are
     * left out of the request when null.
     */
    suspend fun assignEventSlot(
        slotId: Int,
        memberName: String,
        memberId: Int? = null,
        notes: String? = null
    ): Result<Int> = withContext(Dispatchers.IO) { assignEventSlotIo(slotId, memberName, memberId, notes) }

    suspend fun fetchMembers(): Result<List<TeamMember>> = withContext(Dispatchers.IO) { fetchMembersIo() }

    suspend fun fetchArticles(): Result<List<KioskItem>> = withContext(Dispatchers.IO) { fetchArticlesIo() }

    suspend fun fetchLatestFloat(): Result<Int> = withContext(Dispatchers.IO) { fetchLatestFloatIo() }

    /**
     * The Result holds the new session id, which addTransaction, closeCashSession and
     * transferCashSession take as their sessionId.
     */
    suspend fun startCashSession(
        shiftId: Int?,
        volunteerName: String,
        date: String,
        startTime: String?,
        openingFloatCents: Int
    ): Result<Long> = withContext(Dispatchers.IO) { startCashSessionIo(shiftId, volunteerName, date, startTime, openingFloatCents) }

    /**
     * itemsJson is sent as a string field, not as nested JSON, so it must already be serialized by
     * the caller.
     */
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
     * All amounts are passed through in cents as given; nothing here checks that they agree, for
     * example that diffCents equals countedCents minus expectedCents.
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

    /**
     * Parsed form of getActiveCashSession; the Result is a success holding null when the answer
     * has no "session" object.
     */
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

    /**
     * sessionId is a String here, while the cash session calls use Long ids; the Result holds the
     * remaining free coffee count.
     */
    suspend fun redeemMemberCoffee(qrToken: String, sessionId: String?): Result<Int> = withContext(Dispatchers.IO) { redeemMemberCoffeeIo(qrToken, sessionId) }

    // ── Requests against the portal (endpoints are relative to the base URL) ──

    /** Sends one request; a non-2xx answer fails with the portal's "error" text. */
    private fun request(endpoint: String, payload: JSONObject? = null): JSONObject {
        // Endpoints may carry a query string, such as "cashSession.php?action=active", and are
        // appended without further encoding.
        val conn = openConnection(URL(BASE_URL + endpoint))
        conn.setRequestProperty("Accept", "application/json")
        try {
            // A payload switches the call to POST; without one the connection keeps its default
            // GET method.
            if (payload != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Headers and method are set before the body is written, since they cannot change
                // once the connection has started; use closes the writer before responseCode is
                // read, so the whole body goes out first.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
            }
            // Reading responseCode sends the request if needed and waits for the status line; a
            // timeout or connection error thrown here reaches the caller's runCatching.
            val code = conn.responseCode
            // errorStream can be null, for example when an error answer has no body, and then body
            // becomes an empty string.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The error body may not be JSON; runCatching turns that into null. Example: a 403
                // with {"error":"denied"} throws "denied", while a 500 with an HTML page, or with
                // no "error" key, throws "HTTP 500".
                val message = runCatching { JSONObject(body).optString("error") }.getOrNull()
                throw IllegalStateException(message?.ifBlank { null } ?: "HTTP $code")
            }
            // A blank 2xx body is read as an empty object, so later reads such as
            // optBoolean("success") return their defaults; a 2xx body that is not JSON throws a
            // JSONException.
            return JSONObject(body.ifBlank { "{}" })
        } finally {
            // Runs on success and on failure, so request never leaves the connection open.
            conn.disconnect()
        }
    }

    /**
     * isNull is true for a missing key and for JSON null, and both give null, as does an empty
     * string; checking isNull first keeps optString from turning a JSON null into text.
     */
    private fun JSONObject.optText(key: String): String? =
        if (isNull(key)) null else optString(key).ifEmpty { null }

    /**
     * A missing or null key gives null; a present value that cannot be read as a number gives
     * optInt's fallback of 0.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)

    /**
     * A null array, whether the key is absent or not an array, yields an empty list; an element
     * that is not an object makes getJSONObject throw and fails the whole call.
     */
    private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else (0 until length()).map { transform(getJSONObject(it)) }

    /**
     * getInt makes the id mandatory, so one shift without a numeric id fails the whole roster
     * fetch; a missing location gets a fixed default text.
     */
    private fun parseShift(o: JSONObject) = ShiftItem(
        id = o.getInt("id"),
        date = o.optString("date", ""),
        timeSlot = o.optString("time_slot", ""),
        startTime = o.optText("start_time"),
        endTime = o.optText("end_time"),
        hours = if (o.isNull("hours")) null else o.optDouble("hours"),
        memberName = o.optString("member_name", ""),
        memberColor = o.optText("member_color"),
        location = o.optText("location") ?: "Beispielweg (Stadtmitte)",
        eventId = o.optText("event_id"),
        eventTitle = o.optText("event_title"),
        slotId = o.optIntOrNull("slot_id"),
        slotRole = o.optText("slot_role"),
        notes = o.optText("notes")
    )

    /**
     * The event's id is required and is copied into each slot as eventId; source defaults to
     * "gcal", each slot defaults to one required helper, and assigned_members is read as plain
     * strings.
     */
    private fun parseEvent(o: JSONObject): EventItem {
        val id = o.getString("id")
        return EventItem(
            id = id,
            summary = o.optString("summary", ""),
            description = o.optText("description"),
            location = o.optText("location") ?: "Beispielweg 1, 12345 Musterstadt",
            startTime = o.optString("start_time", ""),
            endTime = o.optString("end_time", ""),
            date = o.optString("date", ""),
            timeSlot = o.optText("time_slot"),
            source = o.optString("source", "gcal"),
            slots = o.optJSONArray("slots").mapObjects { s ->
                EventSlotItem(
                    id = s.getInt("id"),
                    eventId = id,
                    roleName = s.optString("role_name", ""),
                    startTime = s.optText("start_time"),
                    endTime = s.optText("end_time"),
                    requiredHelpers = s.optInt("required_helpers", 1),
                    notes = s.optText("notes"),
                    assignedMembers = s.optJSONArray("assigned_members")
                        .let { a -> if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) } }
                )
            }
        )
    }

    /**
     * An unknown, missing or empty category makes valueOf throw, and runCatching turns that into
     * COLD_DRINKS instead of failing the list; the match is exact and case-sensitive, so a
     * lower-case name also falls back.
     */
    private fun parseArticle(o: JSONObject) = KioskItem(
        id = o.getString("id"),
        name = o.optString("name", ""),
        category = runCatching { ItemCategory.valueOf(o.optString("category")) }.getOrDefault(ItemCategory.COLD_DRINKS),
        unit = o.optString("unit", "Stk"),
        priceCents = o.optInt("price_cents", 0),
        costCents = o.optInt("cost_cents", 0),
        taxSphere = o.optString("tax_sphere", "Zweckbetrieb"),
        barcode = o.optText("barcode"),
        icon = o.optString("icon", "☕"),
        isActive = o.optBoolean("is_active", true),
        stockQuantity = o.optInt("stock_quantity", 0),
        trackInventory = o.optBoolean("track_inventory", true)
    )

    /**
     * Amounts are in cents; the opening float and the retained base both default to 5000 when
     * missing, while the counted total and the difference stay null unless present.
     */
    private fun parseSession(o: JSONObject) = CashSession(
        id = o.getLong("id"),
        shiftId = o.optIntOrNull("shift_id"),
        volunteerName = o.optString("volunteer_name", ""),
        date = o.optString("date", ""),
        startTime = o.optText("start_time"),
        endTime = o.optText("end_time"),
        openingFloatCents = o.optInt("opening_float_cents", 5000),
        totalSalesCents = o.optInt("total_sales_cents", 0),
        totalDonationsCents = o.optInt("total_donations_cents", 0),
        totalLibraryFeesCents = o.optInt("total_library_fees_cents", 0),
        totalPayoutsCents = o.optInt("total_payouts_cents", 0),
        countedTotalCents = o.optIntOrNull("counted_total_cents"),
        diffCents = o.optIntOrNull("diff_cents"),
        baseRetainedCents = o.optInt("base_retained_cents", 5000),
        skimRetainedCents = o.optInt("skim_retained_cents", 0),
        status = o.optString("status", "open"),
        notes = o.optText("notes")
    )

    /**
     * Only the ISBN is required; a book without is_lent is treated as not lent.
     */
    private fun parseBook(o: JSONObject) = LibraryBook(
        isbn = o.getString("isbn"),
        title = o.optString("title", ""),
        author = o.optString("author", ""),
        category = o.optText("category"),
        shelfLocation = o.optText("shelf_location"),
        isLent = o.optBoolean("is_lent", false),
        lentTo = o.optText("lent_to"),
        dueDate = o.optText("due_date")
    )

    /**
     * A missing shifts or events key yields an empty list, but one malformed entry in either fails
     * the whole roster.
     */
    private fun fetchTodayRosterIo(): Result<TodayRoster> = runCatching {
        val json = request("getTodayRoster.php")
        TodayRoster(
            shifts = json.optJSONArray("shifts").mapObjects(::parseShift),
            events = json.optJSONArray("events").mapObjects(::parseEvent)
        )
    }

    private fun fetchTodayShiftsIo(): Result<List<ShiftItem>> = fetchTodayRosterIo().map { it.shifts }

    private fun assignEventSlotIo(slotId: Int, memberName: String, memberId: Int?, notes: String?): Result<Int> = runCatching {
        // JSONObject.put with a null value removes the key, so a null memberId or notes is left
        // out rather than sent as JSON null; the same holds for every nullable field in the
        // payloads below.
        val payload = JSONObject().put("slot_id", slotId).put("member_name", memberName)
            .put("member_id", memberId).put("notes", notes)
        // getInt turns a 2xx answer without assignment_id into a failed Result.
        request("assignEventSlot.php", payload).getInt("assignment_id")
    }

    private fun fetchMembersIo(): Result<List<TeamMember>> = runCatching {
        // Members without a colour get "#8B1E2D"; sphere defaults to "ehrenamt" and
        // canMaintainCoffee to false.
        request("getMembers.php").optJSONArray("members").mapObjects { m ->
            TeamMember(
                id = m.getInt("id"),
                name = m.optString("name", ""),
                shortCode = m.optText("short_code"),
                color = m.optText("color") ?: "#8B1E2D",
                email = m.optText("email"),
                sphere = m.optString("sphere", "ehrenamt"),
                canMaintainCoffee = m.optBoolean("can_maintain_coffee", false)
            )
        }
    }

    private fun fetchArticlesIo(): Result<List<KioskItem>> = runCatching {
        // Without a payload this is a GET that lists articles; linkBarcodeIo and saveArticleIo
        // POST actions to the same endpoint.
        request("kioskArticles.php").optJSONArray("articles").mapObjects(::parseArticle)
    }

    private fun fetchLatestFloatIo(): Result<Int> = runCatching {
        // The action travels as a query parameter on a GET, unlike the POSTed actions below, which
        // carry "action" in the JSON body.
        request("cashSession.php?action=latest_float").getInt("float_cents")
    }

    private fun startCashSessionIo(shiftId: Int?, volunteerName: String, date: String, startTime: String?, openingFloatCents: Int): Result<Long> = runCatching {
        val payload = JSONObject().put("action", "start").put("shift_id", shiftId)
            .put("volunteer_name", volunteerName).put("date", date).put("start_time", startTime)
            .put("opening_float_cents", openingFloatCents)
        // getLong turns a 2xx answer without session_id into a failed Result.
        request("cashSession.php", payload).getLong("session_id")
    }

    private fun addTransactionIo(sessionId: Long, type: String, amountCents: Int, purpose: String?, donorName: String?, itemsJson: String?, receiptPhotoUrl: String?): Result<Long> = runCatching {
        val payload = JSONObject().put("action", "add_transaction").put("session_id", sessionId)
            .put("type", type).put("amount_cents", amountCents).put("purpose", purpose)
            .put("donor_name", donorName).put("items_json", itemsJson).put("receipt_photo_url", receiptPhotoUrl)
        request("cashSession.php", payload).getLong("transaction_id")
    }

    private fun linkBarcodeIo(itemId: String, barcode: String): Result<Boolean> = runCatching {
        val payload = JSONObject().put("action", "link_barcode").put("item_id", itemId).put("barcode", barcode)
        // optBoolean defaults to false, so a 2xx answer without "success" gives a successful
        // Result holding false; callers must check both the Result and its value.
        request("kioskArticles.php", payload).optBoolean("success")
    }

    private fun saveArticleIo(item: KioskItem): Result<Boolean> = runCatching {
        // Uses the same snake_case keys that parseArticle reads, so a key changed in one place
        // must change in the other; a null barcode drops its key.
        val article = JSONObject().put("id", item.id).put("name", item.name).put("category", item.category.name)
            .put("unit", item.unit).put("price_cents", item.priceCents).put("cost_cents", item.costCents)
            .put("tax_sphere", item.taxSphere).put("barcode", item.barcode).put("icon", item.icon)
            .put("is_active", item.isActive).put("stock_quantity", item.stockQuantity)
            .put("track_inventory", item.trackInventory)
        // The article is nested under "article" beside the action, while the other payloads are
        // flat.
        request("kioskArticles.php", JSONObject().put("action", "save").put("article", article)).optBoolean("success")
    }

    private fun submitDetailedInventorySyncIo(items: List<InventorySyncItem>, countedBy: String, notes: String?, location: String): Result<Boolean> = runCatching {
        val list = JSONArray()
        // Each item becomes an object with its counted total and a batches array; an item without
        // batches sends an empty array.
        items.forEach { item ->
            val batches = JSONArray()
            item.batches.forEach { b ->
                batches.put(JSONObject().put("batch_id", b.batchId).put("batch_number", b.batchNumber)
                    .put("quantity", b.quantity).put("mhd_date", b.mhdDate))
            }
            list.put(JSONObject().put("item_id", item.itemId).put("item_name", item.itemName)
                .put("counted_quantity", item.countedQuantity).put("batches", batches))
        }
        // The action "detailed" sets this apart from the "counts" and "inventory" actions sent to
        // the same endpoint.
        val payload = JSONObject().put("action", "detailed").put("counted_by", countedBy)
            .put("notes", notes).put("location", location).put("items", list)
        request("inventorySync.php", payload).optBoolean("success")
    }

    private fun submitInventorySyncIo(countedItems: Map<String, Int>, countedBy: String, notes: String?, location: String): Result<Boolean> = runCatching {
        // JSONObject(countedItems) turns the map into an object keyed by item, e.g. mapOf("a" to
        // 3) becomes {"a":3}.
        val payload = JSONObject().put("action", "counts").put("counted_by", countedBy)
            .put("notes", notes).put("location", location).put("counted_items", JSONObject(countedItems))
        request("inventorySync.php", payload).optBoolean("success")
    }

    private fun closeCashSessionIo(sessionId: Long, countedCents: Int, diffCents: Int, baseCents: Int, skimCents: Int, salesCents: Int, donationsCents: Int, libraryFeesCents: Int, payoutsCents: Int, expectedCents: Int, notes: String?): Result<Boolean> = runCatching {
        val payload = JSONObject().put("action", "close").put("session_id", sessionId)
            .put("counted_cents", countedCents).put("diff_cents", diffCents).put("base_cents", baseCents)
            .put("skim_cents", skimCents).put("sales_cents", salesCents).put("donations_cents", donationsCents)
            .put("library_fees_cents", libraryFeesCents).put("payouts_cents", payoutsCents)
            .put("expected_cents", expectedCents).put("notes", notes)
        request("cashSession.php", payload).optBoolean("success")
    }

    /**
     * Returns the whole answer, not only the session; fetchActiveCashSessionIo builds on it.
     */
    private fun getActiveCashSessionIo(): Result<JSONObject> = runCatching { request("cashSession.php?action=active") }

    /**
     * optJSONObject gives null when "session" is missing, null or not an object, so no active
     * session is a success holding null, while a session object without an id fails the Result.
     */
    private fun fetchActiveCashSessionIo(): Result<CashSession?> =
        getActiveCashSessionIo().map { json -> json.optJSONObject("session")?.let(::parseSession) }

    private fun transferCashSessionIo(sessionId: Long, newVolunteerName: String, note: String?): Result<Boolean> = runCatching {
        val payload = JSONObject().put("action", "transfer").put("session_id", sessionId)
            .put("new_volunteer_name", newVolunteerName).put("note", note)
        request("cashSession.php", payload).optBoolean("success")
    }

    private fun submitInventoryIo(countedBy: String, date: String, items: Map<String, Int>, notes: String?): Result<Long> = runCatching {
        // Unlike the two sync calls, this one reads back an inventory id rather than a success
        // flag, and a missing id fails the Result.
        val payload = JSONObject().put("action", "inventory").put("counted_by", countedBy).put("date", date)
            .put("items", JSONObject(items)).put("notes", notes)
        request("inventorySync.php", payload).getLong("inventory_id")
    }

    private fun searchLibraryBooksIo(query: String?): Result<List<LibraryBook>> = runCatching {
        // A null query is sent as an empty q parameter; URLEncoder encodes form-style, so "a b"
        // becomes "a+b" and non-ASCII text is UTF-8 percent-encoded.
        val q = URLEncoder.encode(query.orEmpty(), Charsets.UTF_8)
        request("library.php?action=search&q=$q").optJSONArray("books").mapObjects(::parseBook)
    }

    private fun borrowBookIo(isbn: String, title: String, borrowerName: String, borrowerContact: String?, feeCents: Int): Result<String> = runCatching {
        val payload = JSONObject().put("action", "borrow").put("isbn", isbn).put("title", title)
            .put("borrower_name", borrowerName).put("borrower_contact", borrowerContact).put("fee_cents", feeCents)
        // The Result holds the due date text from the portal; an answer without due_date fails.
        request("library.php", payload).getString("due_date")
    }

    private fun returnBookIo(isbn: String): Result<Boolean> = runCatching {
        request("library.php", JSONObject().put("action", "return").put("isbn", isbn)).optBoolean("success")
    }

    private fun verifyClubMemberIo(qrToken: String): Result<ClubMemberVerification> = runCatching {
        // getJSONObject makes a 2xx answer without a "member" object a failed Result.
        val m = request("clubMember.php", JSONObject().put("action", "verify").put("qr_token", qrToken)).getJSONObject("member")
        // Missing member fields default to empty strings and zero free coffees rather than
        // failing.
        ClubMemberVerification(
            name = m.optString("name", ""),
            memberNumber = m.optString("member_number", ""),
            freeCoffeesRemaining = m.optInt("free_coffees_remaining", 0)
        )
    }

    private fun redeemMemberCoffeeIo(qrToken: String, sessionId: String?): Result<Int> = runCatching {
        val payload = JSONObject().put("action", "redeem_coffee").put("qr_token", qrToken).put("session_id", sessionId)
        // A null sessionId was dropped from the payload by put; getInt makes a missing
        // remaining_coffees a failure.
        request("clubMember.php", payload).getInt("remaining_coffees")
    }
}
