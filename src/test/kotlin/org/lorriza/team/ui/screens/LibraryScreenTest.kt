package org.lorriza.team.ui.screens

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.lorriza.team.PortalStub
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.AppConfig
import org.lorriza.team.data.CashSession
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamPreferences

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LibraryScreenTest {
    private val portal = PortalStub()
    private val db = TeamDatabaseHelper.instance
    private val prefs = TeamPreferences.instance

    @AfterAll
    fun stop() = portal.close()

    /** Opens a cash session the way the Schichtstart screen stores it: the portal's id, mirrored locally. */
    private suspend fun openSession(): Long {
        val id = ApiClient.startCashSession(null, "Robin Weiss", "2026-12-17", "10:00", 5000).getOrThrow()
        db.syncServerCashSession(CashSession(id, null, "Robin Weiss", "2026-12-17", "10:00", null, 5000))
        prefs.activeSessionId = id
        prefs.cashActive = true
        return id
    }

    private fun feesOf(id: Long) = db.getTransactionsForSession(id).sumOf { it.amountCents }

    @Test
    fun `search finds books by title, author and isbn`() = runBlocking {
        assertEquals(listOf("9783000000028"), searchLibrary(db, "pierogi").map { it.isbn })
        assertEquals(2, searchLibrary(db, "Ida Muster").size)
        assertEquals("Der stille Fluss", searchLibrary(db, "9783000000035").single().title)
    }

    @Test
    fun `lending with a fee books it in the session, lending again is refused, return frees it`() = runBlocking {
        val session = openSession()
        val book = searchLibrary(db, "9783000000011").single()
        assertTrue(lendBook(db, prefs, null, book, "Ella Gast", "ella@example.org", "1,50"))
        assertEquals(150, feesOf(session))
        assertEquals(150, db.getActiveCashSession()?.totalLibraryFeesCents)
        assertTrue(searchLibrary(db, "9783000000011").single().isLent)

        assertFalse(lendBook(db, prefs, null, book, "Ben Gast", "", ""))
        assertTrue(returnLibraryBook(db, null, book.isbn))
        assertFalse(searchLibrary(db, book.isbn).single().isLent)
        assertFalse(returnLibraryBook(db, null, book.isbn))
    }

    @Test
    fun `a loan without fee books nothing, bad input is refused before the portal`() = runBlocking {
        val session = openSession()
        val book = searchLibrary(db, "9783000000042").single()
        assertFalse(lendBook(db, prefs, null, book, "  ", "", ""))
        assertFalse(lendBook(db, prefs, null, book, "Ben Gast", "", "zwei"))
        assertFalse(searchLibrary(db, book.isbn).single().isLent)
        assertTrue(lendBook(db, prefs, null, book, "Ben Gast", "", ""))
        assertEquals(0, feesOf(session))
    }

    @Test
    fun `a fee is booked on its own only in an open session`() = runBlocking {
        val session = openSession()
        assertTrue(bookLibraryFee(db, prefs, null, "Ella Gast", 300, "Mahngebühr"))
        assertEquals(300, db.getActiveCashSession()?.totalLibraryFeesCents)
        prefs.clearShift()
        assertFalse(bookLibraryFee(db, prefs, null, "Ella Gast", 300, "Mahngebühr"))
        assertEquals(300, feesOf(session))
    }

    @Test
    fun `the local catalogue answers when the portal is down`() = runBlocking {
        searchLibrary(db, "")
        val base = AppConfig.baseUrl
        AppConfig.baseUrl = "http://127.0.0.1:9/"
        try {
            assertEquals("Kochen mit Pierogi", searchLibrary(db, "Pierogi").single().title)
            assertTrue(searchLibrary(db, "").size >= 5)
        } finally {
            AppConfig.baseUrl = base
        }
    }
}
