/*
 * Exercises the desktop preferences and database through their shared interfaces. Both tests use
 * the singletons returned by getInstance. The first checks that clearing a shift touches only
 * shift fields. The second checks that cash transactions land in per-type session totals and that
 * closing a session behaves as the assertions below expect.
 */
package org.lorriza.team.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DesktopStorageTest {
    private val prefs: TeamPreferences = DesktopTeamPreferences.getInstance()
    private val db: TeamDatabaseHelper = DesktopDatabaseHelper.getInstance()

    @Test
    fun `clearShift ends the shift and keeps the member, both accessor forms agree`() {
        // Fields are set through both property and setter forms, so the reads below prove both
        // forms hit the same stored value.
        prefs.memberId = 7
        prefs.memberName = "Test Person"
        prefs.preferredLang = "pl"
        prefs.setActiveShiftId(12)
        prefs.activeSessionId = 99L
        prefs.cashActive = true
        prefs.openingFloatCents = 4200
        assertEquals(7, prefs.getMemberId())
        assertTrue(prefs.isCashActive())
        assertEquals(12, prefs.activeShiftId)

        prefs.clearShift()

        // After clearShift, member identity, language and opening float remain, while active
        // shift, session id and the cash flag are reset.
        assertEquals(7, prefs.memberId)
        assertEquals("Test Person", prefs.memberName)
        assertEquals("pl", prefs.preferredLang)
        assertEquals(4200, prefs.openingFloatCents)
        assertNull(prefs.activeShiftId)
        assertNull(prefs.activeSessionId)
        assertFalse(prefs.cashActive)
        // A member id of 0 reads back as null through getMemberId, so 0 counts as no member.
        prefs.memberId = 0
        assertNull(prefs.getMemberId())
    }

    @Test
    fun `each transaction type moves its own session total and a close keeps the base`() {
        // The returned id is what every transaction and the close below refer to.
        val id = db.startCashSession(null, "Test Person", "2026-12-17", "10:00", 5000)
        db.addTransaction(id, TransactionType.SALE, 450, "Kaffee")
        db.addTransaction(id, TransactionType.SALE, 150, "Tee")
        db.addTransaction(id, TransactionType.DONATION, 1000, "Spende", donorName = "Gast")
        db.addTransaction(id, TransactionType.LIBRARY_FEE, 200, "Ausleihe")
        db.addTransaction(id, TransactionType.PAYOUT, 300, "Milch")

        // Each type has its own total: the two sales sum to 450 + 150 = 600, while donation,
        // library fee and payout each fill a separate field. Five rows are stored.
        val open = db.getActiveCashSession()!!
        assertEquals(id, open.id)
        assertEquals(600, open.totalSalesCents)
        assertEquals(1000, open.totalDonationsCents)
        assertEquals(200, open.totalLibraryFeesCents)
        assertEquals(300, open.totalPayoutsCents)
        assertEquals(5, db.getTransactionsForSession(id).size)

        // A successful close returns true, the session stops being the active one, and its fourth
        // argument, 4000, is what getLatestClosedFloat reports afterwards.
        assertTrue(db.closeCashSession(id, 6400, -100, 4000, 2400, null))
        assertNotEquals(id, db.getActiveCashSession()?.id)
        assertEquals(4000, db.getLatestClosedFloat())
        // An unknown id such as -5 returns false rather than throwing.
        assertFalse(db.closeCashSession(-5, 0, 0, 0, 0, null))
    }
}
