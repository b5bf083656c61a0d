/*
 * Stores kiosk inventory, cash box sessions with their transactions, a library catalog with its
 * loans, and a cached shift list in one SQLite file under a per-OS application data folder, behind
 * the TeamDatabaseHelper interface. A single instance from getInstance opens one JDBC connection
 * in its initializer, creates any missing tables and seeds the inventory from DefaultKioskData
 * when that table is empty; every method then works through that connection. Cash flows through
 * startCashSession, addTransaction (which also adds the amount to the session's running total for
 * its type) and closeCashSession, whose retained base becomes the next default float through
 * getLatestClosedFloat. Lending pairs a flag update on library_books with a row in library_loans,
 * and returnBook reverses both.
 */
package org.lorriza.team.data

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.sql.Types
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The constructor is private, so instances come only from getInstance in the companion;
 * constructing runs the whole init block, so the first getInstance call opens the file, builds the
 * schema and may seed the inventory.
 */
class DesktopDatabaseHelper private constructor() : TeamDatabaseHelper {

    /**
     * Opened once in init and shared by every method; each method creates its own statement and
     * closes it before returning on the normal path, while the connection itself stays open for
     * the life of the instance.
     */
    private val connection: Connection

    init {
        // The directory is created first because the SQLite driver creates a missing database file
        // on connect but not its missing parent folders.
        val appDataDir = getAppDataDirectory()
        if (!appDataDir.exists()) {
            appDataDir.mkdirs()
        }
        val dbFile = File(appDataDir, "lorriza_team.db")
        
        // Ensure the SQLite driver is loaded
        Class.forName("org.sqlite.JDBC")
        // The URL uses the absolute path, so the file location does not depend on the working
        // directory the app was started from.
        connection = DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}")
        
        // This runs after connection is assigned, since createTables and the seeding it triggers
        // both use that field.
        createTables()
    }

    /**
     * Picks the folder from os.name: a name containing "win" gives %APPDATA%\LorriZa (or the home
     * folder plus LorriZa when APPDATA is unset), "mac" gives ~/Library/Application
     * Support/LorriZa, and anything else, such as "Linux", gives ~/.lorriza.
     */
    private fun getAppDataDirectory(): File {
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        return when {
            os.contains("win") -> {
                val appData = System.getenv("APPDATA") ?: System.getProperty("user.home")
                File(appData, "LorriZa")
            }
            os.contains("mac") -> {
                File(System.getProperty("user.home"), "Library/Application Support/LorriZa")
            }
            else -> {
                File(System.getProperty("user.home"), ".lorriza")
            }
        }
    }

    /**
     * Every statement is CREATE TABLE IF NOT EXISTS, so running this on each start is harmless,
     * but it never alters an existing table; a column added here will not appear in a database
     * file that already exists.
     */
    private fun createTables() {
        // One Statement serves all six DDL calls and the count query below, and is closed before
        // seeding opens its own prepared statement.
        val stmt = connection.createStatement()
        
        // 1. Inventory table for Cafe Kiosk items
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS kiosk_items (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                category TEXT NOT NULL,
                unit TEXT NOT NULL DEFAULT 'Stk',
                price_cents INTEGER NOT NULL,
                cost_cents INTEGER NOT NULL DEFAULT 0,
                tax_sphere TEXT NOT NULL DEFAULT 'Zweckbetrieb',
                barcode TEXT,
                icon TEXT DEFAULT '☕',
                is_active INTEGER NOT NULL DEFAULT 1,
                stock_quantity INTEGER DEFAULT 0,
                track_inventory INTEGER NOT NULL DEFAULT 1
            );
        """.trimIndent())

        // 2. Cash Session table to track cash box openings and closings
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS cash_sessions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                shift_id INTEGER,
                volunteer_name TEXT NOT NULL,
                date TEXT NOT NULL,
                start_time TEXT,
                end_time TEXT,
                opening_float_cents INTEGER NOT NULL DEFAULT 5000,
                total_sales_cents INTEGER NOT NULL DEFAULT 0,
                total_donations_cents INTEGER NOT NULL DEFAULT 0,
                total_library_fees_cents INTEGER NOT NULL DEFAULT 0,
                total_payouts_cents INTEGER NOT NULL DEFAULT 0,
                counted_total_cents INTEGER,
                diff_cents INTEGER,
                base_retained_cents INTEGER DEFAULT 5000,
                skim_retained_cents INTEGER DEFAULT 0,
                status TEXT NOT NULL DEFAULT 'open',
                notes TEXT
            );
        """.trimIndent())

        // 3. Cash transactions for individual sales, fees, donations and payouts
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS cash_transactions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                session_id INTEGER NOT NULL,
                type TEXT NOT NULL,
                amount_cents INTEGER NOT NULL,
                purpose TEXT,
                timestamp INTEGER NOT NULL,
                receipt_photo_path TEXT,
                donor_or_member_name TEXT,
                items_json TEXT
            );
        """.trimIndent())

        // 4. Library catalog table
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS library_books (
                isbn TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                author TEXT NOT NULL,
                category TEXT,
                shelf_location TEXT,
                is_lent INTEGER NOT NULL DEFAULT 0,
                lent_to TEXT,
                due_date TEXT
            );
        """.trimIndent())

        // 5. Library lending table to log loans and returns
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS library_loans (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                isbn TEXT NOT NULL,
                title TEXT NOT NULL,
                borrower_name TEXT NOT NULL,
                borrower_contact TEXT,
                loan_date TEXT NOT NULL,
                due_date TEXT NOT NULL,
                returned_date TEXT,
                fee_cents INTEGER NOT NULL DEFAULT 0,
                status TEXT NOT NULL DEFAULT 'active'
            );
        """.trimIndent())

        // 6. Shift items cached
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS cached_shifts (
                id INTEGER PRIMARY KEY,
                date TEXT NOT NULL,
                time_slot TEXT NOT NULL,
                start_time TEXT,
                end_time TEXT,
                hours REAL,
                member_name TEXT NOT NULL,
                member_color TEXT,
                location TEXT,
                event_id TEXT,
                event_title TEXT,
                slot_id INTEGER,
                slot_role TEXT,
                notes TEXT
            );
        """.trimIndent())
        
        // Initialize kiosk items if table is empty; deactivated items count, so they stay inactive
        val rs = stmt.executeQuery("SELECT COUNT(*) FROM kiosk_items")
        // COUNT(*) always yields one row, so isEmpty is true exactly when the table has zero rows.
        val isEmpty = rs.next() && rs.getInt(1) == 0
        rs.close()
        stmt.close()
        if (isEmpty) {
            // Seeding goes through the same upsert path as normal saves, so default items get the
            // same column mapping.
            saveKioskItems(DefaultKioskData.items)
        }
    }

    /**
     * Returns only rows with is_active = 1; deactivated items stay in the table. Category is
     * stored as the enum name text, so the ordering is alphabetical by that name, not by enum
     * order.
     */
    override fun getAllKioskItems(): List<KioskItem> {
        val items = mutableListOf<KioskItem>()
        val stmt = connection.createStatement()
        val rs = stmt.executeQuery("SELECT * FROM kiosk_items WHERE is_active = 1 ORDER BY category, name")
        while (rs.next()) {
            items.add(resultSetToKioskItem(rs))
        }
        rs.close()
        stmt.close()
        return items
    }

    /**
     * INSERT OR REPLACE keys on id: an item with an existing id replaces the whole row, so every
     * column, including stock_quantity and is_active, is overwritten from the item. All rows go in
     * one batch; an empty list sends nothing.
     */
    override fun saveKioskItems(items: List<KioskItem>) {
        val sql = """
            INSERT OR REPLACE INTO kiosk_items 
            (id, name, category, unit, price_cents, cost_cents, tax_sphere, barcode, icon, is_active, stock_quantity, track_inventory)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val pstmt = connection.prepareStatement(sql)
        for (item in items) {
            pstmt.setString(1, item.id)
            pstmt.setString(2, item.name)
            // The enum name is stored so that resultSetToKioskItem can restore it with valueOf.
            pstmt.setString(3, item.category.name)
            pstmt.setString(4, item.unit)
            pstmt.setInt(5, item.priceCents)
            pstmt.setInt(6, item.costCents)
            pstmt.setString(7, item.taxSphere)
            // A null barcode is written as SQL NULL through setString.
            pstmt.setString(8, item.barcode)
            pstmt.setString(9, item.icon)
            // Booleans are stored as 1 or 0 and read back as true only when the column equals 1.
            pstmt.setInt(10, if (item.isActive) 1 else 0)
            pstmt.setInt(11, item.stockQuantity)
            pstmt.setInt(12, if (item.trackInventory) 1 else 0)
            pstmt.addBatch()
        }
        pstmt.executeBatch()
        pstmt.close()
    }

    /**
     * Reuses the batch upsert, so a single item follows the same replace-by-id rule.
     */
    override fun upsertSingleKioskItem(item: KioskItem) {
        saveKioskItems(listOf(item))
    }

    /**
     * Changes only the barcode column; an unknown itemId matches no row and the call completes
     * without any signal.
     */
    override fun updateItemBarcode(itemId: String, barcode: String) {
        val pstmt = connection.prepareStatement("UPDATE kiosk_items SET barcode = ? WHERE id = ?")
        pstmt.setString(1, barcode)
        pstmt.setString(2, itemId)
        pstmt.executeUpdate()
        pstmt.close()
    }

    /**
     * Maps the current row without advancing it. An unknown or null category name makes valueOf
     * throw, which is caught and mapped to COLD_DRINKS; a null icon becomes the same default as
     * the column default, and a NULL stock_quantity reads as 0 through getInt.
     */
    private fun resultSetToKioskItem(rs: ResultSet): KioskItem {
        val cat = try {
            ItemCategory.valueOf(rs.getString("category"))
        } catch (e: Exception) {
            ItemCategory.COLD_DRINKS
        }
        return KioskItem(
            id = rs.getString("id"),
            name = rs.getString("name"),
            category = cat,
            unit = rs.getString("unit"),
            priceCents = rs.getInt("price_cents"),
            costCents = rs.getInt("cost_cents"),
            taxSphere = rs.getString("tax_sphere"),
            barcode = rs.getString("barcode"),
            icon = rs.getString("icon") ?: "☕",
            isActive = rs.getInt("is_active") == 1,
            stockQuantity = rs.getInt("stock_quantity"),
            trackInventory = rs.getInt("track_inventory") == 1
        )
    }

    /**
     * Inserts a row with status 'open'; the four totals and base_retained_cents take their column
     * defaults (0 and 5000). Returns the generated id, or -1 when the driver reports no key.
     * getActiveCashSession later returns the open row with the highest id.
     */
    override fun startCashSession(shiftId: Int?, volunteerName: String, date: String, startTime: String?, openingFloatCents: Int): Long {
        val sql = """
            INSERT INTO cash_sessions (shift_id, volunteer_name, date, start_time, opening_float_cents, status)
            VALUES (?, ?, ?, ?, ?, 'open')
        """.trimIndent()
        val pstmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
        // shiftId is nullable, so a missing value must be bound with setNull rather than setInt.
        if (shiftId != null) {
            pstmt.setInt(1, shiftId)
        } else {
            pstmt.setNull(1, Types.INTEGER)
        }
        pstmt.setString(2, volunteerName)
        pstmt.setString(3, date)
        pstmt.setString(4, startTime)
        pstmt.setInt(5, openingFloatCents)
        pstmt.executeUpdate()
        
        var newId: Long = -1
        val keys = pstmt.generatedKeys
        if (keys.next()) {
            newId = keys.getLong(1)
        }
        keys.close()
        pstmt.close()
        return newId
    }

    /**
     * Returns the newest open session by id, or null when no session has status 'open'.
     */
    override fun getActiveCashSession(): CashSession? {
        val stmt = connection.createStatement()
        val rs = stmt.executeQuery("SELECT * FROM cash_sessions WHERE status = 'open' ORDER BY id DESC LIMIT 1")
        var session: CashSession? = null
        if (rs.next()) {
            session = resultSetToCashSession(rs)
        }
        rs.close()
        stmt.close()
        return session
    }

    /**
     * Writes a session under its own id, so a local row with that id is replaced entirely,
     * including the running totals that addTransaction had accumulated; ids written here share the
     * key space with locally generated ones.
     */
    override fun syncServerCashSession(session: CashSession) {
        val sql = """
            INSERT OR REPLACE INTO cash_sessions 
            (id, shift_id, volunteer_name, date, start_time, end_time, opening_float_cents, 
             total_sales_cents, total_donations_cents, total_library_fees_cents, total_payouts_cents, 
             counted_total_cents, diff_cents, base_retained_cents, skim_retained_cents, status, notes)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val pstmt = connection.prepareStatement(sql)
        pstmt.setLong(1, session.id)
        if (session.shiftId != null) {
            pstmt.setInt(2, session.shiftId)
        } else {
            pstmt.setNull(2, Types.INTEGER)
        }
        pstmt.setString(3, session.volunteerName)
        pstmt.setString(4, session.date)
        pstmt.setString(5, session.startTime)
        pstmt.setString(6, session.endTime)
        pstmt.setInt(7, session.openingFloatCents)
        pstmt.setInt(8, session.totalSalesCents)
        pstmt.setInt(9, session.totalDonationsCents)
        pstmt.setInt(10, session.totalLibraryFeesCents)
        pstmt.setInt(11, session.totalPayoutsCents)
        if (session.countedTotalCents != null) {
            pstmt.setInt(12, session.countedTotalCents)
        } else {
            pstmt.setNull(12, Types.INTEGER)
        }
        if (session.diffCents != null) {
            pstmt.setInt(13, session.diffCents)
        } else {
            pstmt.setNull(13, Types.INTEGER)
        }
        pstmt.setInt(14, session.baseRetainedCents)
        pstmt.setInt(15, session.skimRetainedCents)
        pstmt.setString(16, session.status)
        pstmt.setString(17, session.notes)
        pstmt.executeUpdate()
        pstmt.close()
    }

    /**
     * Replaces volunteer_name and notes together, so passing a null note clears any earlier notes;
     * status and totals are untouched.
     */
    override fun transferCashSession(sessionId: Long, newVolunteerName: String, note: String?) {
        val pstmt = connection.prepareStatement("UPDATE cash_sessions SET volunteer_name = ?, notes = ? WHERE id = ?")
        pstmt.setString(1, newVolunteerName)
        pstmt.setString(2, note)
        pstmt.setLong(3, sessionId)
        pstmt.executeUpdate()
        pstmt.close()
    }

    /**
     * Reads base_retained_cents of the closed session with the highest id, e.g. 7000 if the last
     * close kept 70.00; with no closed session it returns 5000, which matches the column defaults.
     * A NULL value reads as 0 through getInt.
     */
    @Throws(SQLException::class)
    override fun getLatestClosedFloat(): Int {
        val stmt = connection.createStatement()
        val rs = stmt.executeQuery("SELECT base_retained_cents FROM cash_sessions WHERE status = 'closed' ORDER BY id DESC LIMIT 1")
        var floatVal = 5000 // Default base float
        if (rs.next()) {
            floatVal = rs.getInt(1)
        }
        rs.close()
        stmt.close()
        return floatVal
    }

    /**
     * Inserts the transaction with the current epoch-millisecond timestamp, then adds amountCents
     * to the session's total column for its type; for example a SALE of 350 on session 4 raises
     * total_sales_cents of session 4 by 350. The amount is added as passed, so the sign convention
     * is up to the caller. An unknown sessionId still inserts the transaction, while the total
     * update matches no row.
     */
    override fun addTransaction(sessionId: Long, type: TransactionType, amountCents: Int, purpose: String?, photoPath: String?, donorName: String?, itemsJson: String?): Long {
        val now = System.currentTimeMillis()
        val sql = """
            INSERT INTO cash_transactions (session_id, type, amount_cents, purpose, timestamp, receipt_photo_path, donor_or_member_name, items_json)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val pstmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
        pstmt.setLong(1, sessionId)
        pstmt.setString(2, type.name)
        pstmt.setInt(3, amountCents)
        pstmt.setString(4, purpose)
        pstmt.setLong(5, now)
        pstmt.setString(6, photoPath)
        pstmt.setString(7, donorName)
        pstmt.setString(8, itemsJson)
        pstmt.executeUpdate()
        
        var newId: Long = -1
        val keys = pstmt.generatedKeys
        if (keys.next()) {
            newId = keys.getLong(1)
        }
        keys.close()
        pstmt.close()

        // Update total accumulations in session
        val col = when (type) {
            TransactionType.SALE -> "total_sales_cents"
            TransactionType.DONATION -> "total_donations_cents"
            TransactionType.LIBRARY_FEE -> "total_library_fees_cents"
            TransactionType.PAYOUT -> "total_payouts_cents"
        }
        // The column name comes only from the four fixed strings above, so interpolating it is
        // bounded; the amount and id are still bound as parameters.
        val updateSql = "UPDATE cash_sessions SET $col = $col + ? WHERE id = ?"
        val uPstmt = connection.prepareStatement(updateSql)
        uPstmt.setInt(1, amountCents)
        uPstmt.setLong(2, sessionId)
        uPstmt.executeUpdate()
        uPstmt.close()

        return newId
    }

    /**
     * Returns the session's transactions newest first by id; a type name that no longer matches an
     * enum constant is read as SALE.
     */
    override fun getTransactionsForSession(sessionId: Long): List<CashTransaction> {
        val list = mutableListOf<CashTransaction>()
        val pstmt = connection.prepareStatement("SELECT * FROM cash_transactions WHERE session_id = ? ORDER BY id DESC")
        pstmt.setLong(1, sessionId)
        val rs = pstmt.executeQuery()
        while (rs.next()) {
            val tType = try {
                TransactionType.valueOf(rs.getString("type"))
            } catch (e: Exception) {
                TransactionType.SALE
            }
            list.add(
                CashTransaction(
                    id = rs.getLong("id"),
                    sessionId = rs.getLong("session_id"),
                    type = tType,
                    amountCents = rs.getInt("amount_cents"),
                    purpose = rs.getString("purpose"),
                    receiptPhotoPath = rs.getString("receipt_photo_path"),
                    donorOrMemberName = rs.getString("donor_or_member_name"),
                    timestamp = rs.getLong("timestamp"),
                    itemsJson = rs.getString("items_json")
                )
            )
        }
        rs.close()
        pstmt.close()
        return list
    }

    /**
     * Marks the session closed and stores the counted total, difference and retained amounts as
     * given; diffCents is not computed here. end_time is the wall-clock time as 24-hour "HH:mm",
     * e.g. "14:05". Returns false when no row has that id.
     */
    override fun closeCashSession(sessionId: Long, countedCents: Int, diffCents: Int, baseRetainedCents: Int, skimRetainedCents: Int, notes: String?): Boolean {
        val nowTime = SimpleDateFormat("HH:mm", Locale.GERMAN).format(Date())
        val sql = """
            UPDATE cash_sessions 
            SET counted_total_cents = ?, diff_cents = ?, base_retained_cents = ?, 
                skim_retained_cents = ?, status = 'closed', end_time = ?, notes = ?
            WHERE id = ?
        """.trimIndent()
        val pstmt = connection.prepareStatement(sql)
        pstmt.setInt(1, countedCents)
        pstmt.setInt(2, diffCents)
        pstmt.setInt(3, baseRetainedCents)
        pstmt.setInt(4, skimRetainedCents)
        pstmt.setString(5, nowTime)
        pstmt.setString(6, notes)
        pstmt.setLong(7, sessionId)
        val rows = pstmt.executeUpdate()
        pstmt.close()
        return rows > 0
    }

    /**
     * Nullable columns are read with getObject and a safe cast so that NULL becomes null, where
     * getInt would return 0.
     */
    private fun resultSetToCashSession(rs: ResultSet): CashSession {
        return CashSession(
            id = rs.getLong("id"),
            shiftId = rs.getObject("shift_id") as? Int,
            volunteerName = rs.getString("volunteer_name"),
            date = rs.getString("date"),
            startTime = rs.getString("start_time"),
            endTime = rs.getString("end_time"),
            openingFloatCents = rs.getInt("opening_float_cents"),
            totalSalesCents = rs.getInt("total_sales_cents"),
            totalDonationsCents = rs.getInt("total_donations_cents"),
            totalLibraryFeesCents = rs.getInt("total_library_fees_cents"),
            totalPayoutsCents = rs.getInt("total_payouts_cents"),
            countedTotalCents = rs.getObject("counted_total_cents") as? Int,
            diffCents = rs.getObject("diff_cents") as? Int,
            baseRetainedCents = rs.getInt("base_retained_cents"),
            skimRetainedCents = rs.getInt("skim_retained_cents"),
            status = rs.getString("status"),
            notes = rs.getString("notes")
        )
    }

    /**
     * Wraps the query as %query% for a substring match on title, author or isbn; an empty query
     * matches every row with non-null fields, and % or _ typed by the user act as LIKE wildcards.
     * SQLite's LIKE ignores case for ASCII letters by default.
     */
    override fun searchBooks(query: String): List<LibraryBook> {
        val list = mutableListOf<LibraryBook>()
        val sql = """
            SELECT * FROM library_books 
            WHERE title LIKE ? OR author LIKE ? OR isbn LIKE ?
            ORDER BY title ASC
        """.trimIndent()
        val pstmt = connection.prepareStatement(sql)
        val q = "%$query%"
        pstmt.setString(1, q)
        pstmt.setString(2, q)
        pstmt.setString(3, q)
        val rs = pstmt.executeQuery()
        while (rs.next()) {
            list.add(
                LibraryBook(
                    isbn = rs.getString("isbn"),
                    title = rs.getString("title"),
                    author = rs.getString("author"),
                    category = rs.getString("category"),
                    shelfLocation = rs.getString("shelf_location"),
                    isLent = rs.getInt("is_lent") == 1,
                    lentTo = rs.getString("lent_to"),
                    dueDate = rs.getString("due_date")
                )
            )
        }
        rs.close()
        pstmt.close()
        return list
    }

    /**
     * Returns the whole catalog sorted by title, using the same column mapping as searchBooks.
     */
    override fun getAllBooks(): List<LibraryBook> {
        val list = mutableListOf<LibraryBook>()
        val stmt = connection.createStatement()
        val rs = stmt.executeQuery("SELECT * FROM library_books ORDER BY title ASC")
        while (rs.next()) {
            list.add(
                LibraryBook(
                    isbn = rs.getString("isbn"),
                    title = rs.getString("title"),
                    author = rs.getString("author"),
                    category = rs.getString("category"),
                    shelfLocation = rs.getString("shelf_location"),
                    isLent = rs.getInt("is_lent") == 1,
                    lentTo = rs.getString("lent_to"),
                    dueDate = rs.getString("due_date")
                )
            )
        }
        rs.close()
        stmt.close()
        return list
    }

    /**
     * Upserts by isbn in one batch; an existing book is replaced whole, so its is_lent, lent_to
     * and due_date come from the passed object.
     */
    override fun saveBooks(books: List<LibraryBook>) {
        val sql = """
            INSERT OR REPLACE INTO library_books (isbn, title, author, category, shelf_location, is_lent, lent_to, due_date)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val pstmt = connection.prepareStatement(sql)
        for (b in books) {
            pstmt.setString(1, b.isbn)
            pstmt.setString(2, b.title)
            pstmt.setString(3, b.author)
            pstmt.setString(4, b.category)
            pstmt.setString(5, b.shelfLocation)
            pstmt.setInt(6, if (b.isLent) 1 else 0)
            pstmt.setString(7, b.lentTo)
            pstmt.setString(8, b.dueDate)
            pstmt.addBatch()
        }
        pstmt.executeBatch()
        pstmt.close()
    }

    /**
     * First flags the book as lent, then logs a loan row and returns its generated id, or -1 if
     * none is reported. If the isbn is not in the catalog the flag update matches no row but the
     * loan is still recorded. The fee is stored on the loan only and is not booked into any cash
     * session here.
     */
    override fun borrowBook(isbn: String, title: String, borrowerName: String, borrowerContact: String?, loanDate: String, dueDate: String, feeCents: Int): Long {
        // Mark book as lent
        val uPstmt = connection.prepareStatement("UPDATE library_books SET is_lent = 1, lent_to = ?, due_date = ? WHERE isbn = ?")
        uPstmt.setString(1, borrowerName)
        uPstmt.setString(2, dueDate)
        uPstmt.setString(3, isbn)
        uPstmt.executeUpdate()
        uPstmt.close()

        // Log lending transaction
        val sql = """
            INSERT INTO library_loans (isbn, title, borrower_name, borrower_contact, loan_date, due_date, fee_cents, status)
            VALUES (?, ?, ?, ?, ?, ?, ?, 'active')
        """.trimIndent()
        val lPstmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
        lPstmt.setString(1, isbn)
        lPstmt.setString(2, title)
        lPstmt.setString(3, borrowerName)
        lPstmt.setString(4, borrowerContact)
        lPstmt.setString(5, loanDate)
        lPstmt.setString(6, dueDate)
        lPstmt.setInt(7, feeCents)
        lPstmt.executeUpdate()

        var newId: Long = -1
        val keys = lPstmt.generatedKeys
        if (keys.next()) {
            newId = keys.getLong(1)
        }
        keys.close()
        lPstmt.close()
        return newId
    }

    /**
     * Clears the lent fields on the book and marks every active loan for that isbn as returned
     * with today's date as "yyyy-MM-dd". The result reflects only the catalog update: a book
     * missing from the catalog but with an active loan still gets its loans closed and the call
     * returns false.
     */
    override fun returnBook(isbn: String): Boolean {
        val uPstmt = connection.prepareStatement("UPDATE library_books SET is_lent = 0, lent_to = NULL, due_date = NULL WHERE isbn = ?")
        uPstmt.setString(1, isbn)
        val rows = uPstmt.executeUpdate()
        uPstmt.close()

        val now = SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).format(Date())
        val lPstmt = connection.prepareStatement("UPDATE library_loans SET status = 'returned', returned_date = ? WHERE isbn = ? AND status = 'active'")
        lPstmt.setString(1, now)
        lPstmt.setString(2, isbn)
        lPstmt.executeUpdate()
        lPstmt.close()
        return rows > 0
    }

    /**
     * Replaces the cache wholesale: all rows are deleted, then the list is inserted in one batch,
     * so an empty list leaves the cache empty. The insert is plain INSERT on a primary key, so two
     * shifts with the same id make the batch fail with a constraint error.
     */
    override fun saveShifts(shifts: List<ShiftItem>) {
        val stmt = connection.createStatement()
        stmt.execute("DELETE FROM cached_shifts")
        stmt.close()

        val sql = """
            INSERT INTO cached_shifts (id, date, time_slot, start_time, end_time, hours, member_name, member_color, location, event_id, event_title, slot_id, slot_role, notes)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val pstmt = connection.prepareStatement(sql)
        for (s in shifts) {
            pstmt.setInt(1, s.id)
            pstmt.setString(2, s.date)
            pstmt.setString(3, s.timeSlot)
            pstmt.setString(4, s.startTime)
            pstmt.setString(5, s.endTime)
            // hours and slotId are nullable and need setNull, since setDouble and setInt take only
            // non-null values.
            if (s.hours != null) {
                pstmt.setDouble(6, s.hours)
            } else {
                pstmt.setNull(6, Types.DOUBLE)
            }
            pstmt.setString(7, s.memberName)
            pstmt.setString(8, s.memberColor)
            pstmt.setString(9, s.location)
            pstmt.setString(10, s.eventId)
            pstmt.setString(11, s.eventTitle)
            if (s.slotId != null) {
                pstmt.setInt(12, s.slotId)
            } else {
                pstmt.setNull(12, Types.INTEGER)
            }
            pstmt.setString(13, s.slotRole)
            pstmt.setString(14, s.notes)
            pstmt.addBatch()
        }
        pstmt.executeBatch()
        pstmt.close()
    }

    /**
     * Rows are ordered by time_slot and then start_time as text. A null location is replaced by a
     * fixed fallback string, and NULL hours or slot_id become null through getObject.
     */
    override fun getTodayCachedShifts(): List<ShiftItem> {
        val list = mutableListOf<ShiftItem>()
        val stmt = connection.createStatement()
        // Returns all cached shifts; no date filter is applied here
        val rs = stmt.executeQuery("SELECT * FROM cached_shifts ORDER BY time_slot, start_time")
        while (rs.next()) {
            list.add(
                ShiftItem(
                    id = rs.getInt("id"),
                    date = rs.getString("date"),
                    timeSlot = rs.getString("time_slot"),
                    startTime = rs.getString("start_time"),
                    endTime = rs.getString("end_time"),
                    hours = rs.getObject("hours") as? Double,
                    memberName = rs.getString("member_name"),
                    memberColor = rs.getString("member_color"),
                    location = rs.getString("location") ?: "Beispielweg (Stadtmitte)",
                    eventId = rs.getString("event_id"),
                    eventTitle = rs.getString("event_title"),
                    slotId = rs.getObject("slot_id") as? Int,
                    slotRole = rs.getString("slot_role"),
                    notes = rs.getString("notes")
                )
            )
        }
        rs.close()
        stmt.close()
        return list
    }

    companion object {
        @Volatile
        private var instance: DesktopDatabaseHelper? = null

        fun getInstance(): DesktopDatabaseHelper {
            return instance ?: synchronized(this) {
                instance ?: DesktopDatabaseHelper().also { instance = it }
            }
        }
    }
}
