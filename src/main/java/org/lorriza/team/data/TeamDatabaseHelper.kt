/*
 * Declares the local store's operations by area: kiosk articles, cash sessions with their
 * transactions, library loans and cached shifts. Money is passed as Int cents, and sessions are
 * referred to by Long ids, the type of CashSession.id.
 */
package org.lorriza.team.data

/**
 * The local cache: kiosk articles, cash sessions and their transactions, the library and today's
 * shifts.
 */
interface TeamDatabaseHelper {
    fun getAllKioskItems(): List<KioskItem>
    fun saveKioskItems(items: List<KioskItem>)
    fun upsertSingleKioskItem(item: KioskItem)
    fun updateItemBarcode(itemId: String, barcode: String)
    fun startCashSession(shiftId: Int?, volunteerName: String, date: String, startTime: String?, openingFloatCents: Int): Long
    fun getActiveCashSession(): CashSession?
    fun syncServerCashSession(session: CashSession)
    fun transferCashSession(sessionId: Long, newVolunteerName: String, note: String?)
    fun getLatestClosedFloat(): Int
    /**
     * photoPath, donorName and itemsJson default to null, so a plain sale or payout needs only the
     * first four arguments.
     */
    fun addTransaction(sessionId: Long, type: TransactionType, amountCents: Int, purpose: String?, photoPath: String? = null, donorName: String? = null, itemsJson: String? = null): Long
    fun getTransactionsForSession(sessionId: Long): List<CashTransaction>
    fun closeCashSession(sessionId: Long, countedCents: Int, diffCents: Int, baseRetainedCents: Int, skimRetainedCents: Int, notes: String?): Boolean
    fun searchBooks(query: String): List<LibraryBook>
    fun getAllBooks(): List<LibraryBook>
    fun saveBooks(books: List<LibraryBook>)
    fun borrowBook(isbn: String, title: String, borrowerName: String, borrowerContact: String?, loanDate: String, dueDate: String, feeCents: Int): Long
    fun returnBook(isbn: String): Boolean
    fun saveShifts(shifts: List<ShiftItem>)
    fun getTodayCachedShifts(): List<ShiftItem>

    /**
     * Reading instance before main() assigns it throws UninitializedPropertyAccessException.
     */
    companion object {
        /** Set by main() before the window is composed. */
        lateinit var instance: TeamDatabaseHelper
    }
}
