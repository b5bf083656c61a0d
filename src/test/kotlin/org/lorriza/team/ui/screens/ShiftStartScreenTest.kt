/*
 * Tests the shift start screen's state functions by calling them directly on plain Compose state
 * holders, each test against its own PortalStub, and checks what reaches the portal, the local
 * database and TeamPreferences. States holds one mutableStateOf per screen state, and reload
 * passes them to reloadData inside coroutineScope, so the test waits for every coroutine launched
 * on that scope before asserting. The usual flow is reload, pick the active member, choose a shift
 * or event slot, then open or take over a cash session. Database and prefs are singletons that
 * keep their data between tests, so tests close leftover local sessions, reset member fields or
 * clear cashActive before relying on them.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lorriza.team.PortalStub
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.CashSession
import org.lorriza.team.data.EventItem
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences

class ShiftStartScreenTest {
    /** The screen's states, as ShiftStartScreen holds them. */
    private class States {
        val todayShifts = mutableStateOf<List<ShiftItem>>(emptyList())
        val todayEvents = mutableStateOf<List<EventItem>>(emptyList())
        val allMembers = mutableStateOf<List<TeamMember>>(emptyList())
        val showMemberPicker = mutableStateOf(false)
        val isLoading = mutableStateOf(false)
        val selectedShift = mutableStateOf<ShiftItem?>(null)
        val showCashDialog = mutableStateOf(false)
        /**
         * Starts true so the handover test can see transferShiftSession close the dialog.
         */
        val showHandoverDialog = mutableStateOf(true)
        val handoverNoteInput = mutableStateOf("")
        /**
         * reloadData fills the suggested float in cents and its text field together, for example
         * 5000 becomes "50,00".
         */
        val suggestedFloatCents = mutableStateOf(0)
        val openingFloatInput = mutableStateOf("")
        val serverActiveSession = mutableStateOf<CashSession?>(null)

        suspend fun reload() = coroutineScope {
            reloadData(this, isLoading, TeamDatabaseHelper.instance, todayShifts, todayEvents, TeamPreferences.instance,
                allMembers, showMemberPicker, suggestedFloatCents, openingFloatInput, serverActiveSession)
        }
    }

    /**
     * The getters read the singletons on each access rather than caching them per test instance.
     */
    private val prefs get() = TeamPreferences.instance
    private val db get() = TeamDatabaseHelper.instance

    /**
     * Builds the screen's member callback for the named loaded member and runs it at once; first
     * throws if reload did not load that name. cashActive is reset so a flag from an earlier test
     * does not carry over.
     */
    private fun actAs(s: States, name: String) {
        SetActiveMember(prefs, s.allMembers.value.first { it.name == name }, null, s.showMemberPicker).invoke()
        prefs.cashActive = false
    }

    /** Sessions left open by earlier tests would shadow this test's one in getActiveCashSession. */
    private fun closeLocalSessions() {
        // Closes one open session per pass until getActiveCashSession returns null.
        while (true) {
            val open = db.getActiveCashSession() ?: break
            db.closeCashSession(open.id, 0, 0, 5000, 0, null)
        }
    }

    @Test
    fun `the picker comes up without a member and SetActiveMember sets one`() = runBlocking {
        PortalStub().use {
            prefs.memberId = null
            prefs.memberName = null
            val s = States()
            s.reload()
            assertTrue(s.showMemberPicker.value)
            assertEquals(listOf("Alex Nord", "Kim Sommer", "Robin Weiss", "Sascha Lind", "Mika Ost"), s.allMembers.value.map { it.name })

            // Index 2 is Robin Weiss in the list checked above, whose member id is 3.
            SetActiveMember(prefs, s.allMembers.value[2], null, s.showMemberPicker).invoke()
            assertFalse(s.showMemberPicker.value)
            assertEquals(3, prefs.memberId)
            assertEquals("Robin Weiss", prefs.memberName)
            assertTrue(prefs.canMaintainCoffee)
        }
    }

    @Test
    fun `today's shifts and events are loaded and the shifts cached`() = runBlocking {
        PortalStub().use {
            val s = States()
            s.reload()
            assertEquals(listOf("Alex Nord", "Sascha Lind", "Mika Ost"), s.todayShifts.value.map { it.memberName })
            assertEquals(listOf("Sprachcafé-Abend", "Buchclub"), s.todayEvents.value.map { it.summary })
            assertEquals(listOf("Sascha Lind"), s.todayEvents.value[0].slots[0].assignedMembers)
            // Ids are sorted on both sides because the cache may return shifts in another order.
            assertEquals(s.todayShifts.value.map { it.id }.sorted(), db.getTodayCachedShifts().map { it.id }.sorted())
            assertFalse(s.isLoading.value)
        }
    }

    @Test
    fun `an own shift opens the cash session with the suggested float`() = runBlocking {
        PortalStub().use {
            closeLocalSessions()
            val s = States()
            s.reload()
            actAs(s, "Alex Nord")
            assertEquals("50,00", s.openingFloatInput.value)
            // The callback stores the chosen shift and raises the cash dialog, which
            // openCashSession then acts on.
            ShiftSelectFromList(s.todayShifts.value.first { it.memberName == "Alex Nord" }, s.selectedShift, s.showCashDialog).invoke()
            assertTrue(s.showCashDialog.value)
            val shift = s.selectedShift.value!!

            val id = openCashSession(shift, s.openingFloatInput.value, prefs, db, null)

            // The session must exist on the portal under the returned id, with the shift's id and
            // 5000 cents parsed from "50,00".
            val portal = ApiClient.fetchActiveCashSession().getOrThrow()!!
            assertEquals(portal.id, id)
            assertEquals("Alex Nord", portal.volunteerName)
            assertEquals(5000, portal.openingFloatCents)
            assertEquals(shift.id, portal.shiftId)
            assertEquals(id, db.getActiveCashSession()?.id)
            assertEquals(id, prefs.activeSessionId)
            assertTrue(prefs.cashActive)
            assertEquals(5000, prefs.openingFloatCents)
            // The shift's id and times are copied into prefs alongside the session.
            assertEquals(shift.id, prefs.activeShiftId)
            assertEquals("08:00", prefs.activeShiftStartTime)
            assertEquals("15:00", prefs.activeShiftEndTime)
        }
    }

    @Test
    fun `an own event slot opens the cash session with a typed float`() = runBlocking {
        PortalStub().use {
            closeLocalSessions()
            val s = States()
            s.reload()
            actAs(s, "Mika Ost")
            val event = s.todayEvents.value.first { it.id == "evt-1001" }
            SlotShiftAction(event, event.slots.first { it.roleName == "Aufbau" }, prefs, s.todayShifts, s.selectedShift, s.showCashDialog).invoke()
            assertTrue(s.showCashDialog.value)

            // A dot as decimal separator is accepted too: "42.5" becomes 4250 cents.
            val id = openCashSession(s.selectedShift.value!!, "42.5", prefs, db, null)

            val portal = ApiClient.fetchActiveCashSession().getOrThrow()!!
            assertEquals(portal.id, id)
            assertEquals("Mika Ost", portal.volunteerName)
            assertEquals(4250, portal.openingFloatCents)
            assertEquals(4250, prefs.openingFloatCents)
            assertEquals(s.selectedShift.value!!.endTime, prefs.activeShiftEndTime)
        }
    }

    @Test
    fun `an empty or non-numeric float is refused and nothing is opened`() = runBlocking {
        PortalStub().use {
            val s = States()
            s.reload()
            actAs(s, "Alex Nord")
            val shift = s.todayShifts.value.first()
            // Blank and word input both return null, and neither the portal nor prefs show an open
            // session; plain "50" then gives 5000 cents.
            assertNull(openCashSession(shift, " ", prefs, db, null))
            assertNull(openCashSession(shift, "fünfzig", prefs, db, null))
            assertFalse(prefs.cashActive)
            assertNull(ApiClient.fetchActiveCashSession().getOrThrow())
            assertNotNull(openCashSession(shift, "50", prefs, db, null))
            assertEquals(5000, prefs.openingFloatCents)
        }
    }

    @Test
    fun `claiming a free slot assigns the member and opens the cash dialog for it`() = runBlocking {
        PortalStub().use {
            val s = States()
            s.reload()
            actAs(s, "Alex Nord")
            val event = s.todayEvents.value.first { it.id == "evt-1002" }
            val slot = event.slots.single()
            // coroutineScope holds the test until the work ClaimSlotAction launches on this scope
            // has finished.
            coroutineScope {
                ClaimSlotAction(slot, event, prefs, null, this, s.showMemberPicker, s.allMembers, s.isLoading, db,
                    s.todayShifts, s.todayEvents, s.selectedShift, s.showCashDialog).invoke()
            }
            // The claim must be visible both on the portal and in the screen's own event list.
            val portalSlot = ApiClient.fetchTodayRoster().getOrThrow().events.first { it.id == "evt-1002" }.slots.single()
            assertEquals(listOf("Alex Nord"), portalSlot.assignedMembers)
            assertEquals(listOf("Alex Nord"), s.todayEvents.value.first { it.id == "evt-1002" }.slots.single().assignedMembers)
            assertTrue(s.showCashDialog.value)
            // The shift built for the claimed slot carries that slot's id.
            assertEquals(slot.id, s.selectedShift.value?.slotId)
            assertFalse(s.isLoading.value)
        }
    }

    @Test
    fun `claiming without an active member raises the picker and assigns nothing`() = runBlocking {
        PortalStub().use {
            val s = States()
            s.reload()
            // Cleared only after reload, so the loaded lists are in place and the claim itself has
            // to notice the missing member.
            prefs.memberId = null
            prefs.memberName = null
            val event = s.todayEvents.value.first { it.id == "evt-1002" }
            coroutineScope {
                shiftStartScreenClaimSlotAndStart(prefs, null, this, s.showMemberPicker, s.allMembers, s.isLoading, db,
                    s.todayShifts, s.todayEvents, s.selectedShift, s.showCashDialog, event.slots.single(), event)
            }
            assertTrue(s.showMemberPicker.value)
            assertFalse(s.showCashDialog.value)
            // The portal slot stays empty, so the claim stopped before reaching it.
            assertEquals(emptyList<String>(), ApiClient.fetchTodayRoster().getOrThrow().events.first { it.id == "evt-1002" }.slots.single().assignedMembers)
        }
    }

    @Test
    fun `a session opened by another member is taken over with a note`() = runBlocking {
        PortalStub().use {
            // Another member's session is opened on the portal before reload, so reload reports it
            // as serverActiveSession.
            val othersId = ApiClient.startCashSession(null, "Kim Sommer", LocalDate.now().toString(), "09:00", 6000).getOrThrow()
            val s = States()
            s.reload()
            actAs(s, "Robin Weiss")
            // Cleared so the later "09:00" check proves the start time comes from the session
            // taken over.
            prefs.activeShiftStartTime = null
            val open = s.serverActiveSession.value!!
            assertEquals(othersId, open.id)
            assertEquals("Kim Sommer", open.volunteerName)
            // The surrounding spaces go, and the expected portal note prefixes the text with who
            // handed over to whom.
            s.handoverNoteInput.value = "  Wechselgeld gezählt "
            var started = false

            coroutineScope {
                // The lambda flips started once the transfer succeeds.
                transferShiftSession(open, "Robin Weiss", s.isLoading, s.handoverNoteInput, db, prefs, null,
                    { started = true }, s.showHandoverDialog, this, s.todayShifts, s.todayEvents, s.allMembers,
                    s.showMemberPicker, s.suggestedFloatCents, s.openingFloatInput, s.serverActiveSession)
            }

            assertTrue(started)
            assertFalse(s.showHandoverDialog.value)
            val portal = ApiClient.fetchActiveCashSession().getOrThrow()!!
            assertEquals("Robin Weiss", portal.volunteerName)
            assertEquals("Übergabe von Kim Sommer an Robin Weiss: Wechselgeld gezählt", portal.notes)
            assertEquals("Robin Weiss", s.serverActiveSession.value?.volunteerName)
            // The session keeps its id and Kim Sommer's 6000 cent float; only the volunteer
            // changes.
            assertEquals(othersId, prefs.activeSessionId)
            assertTrue(prefs.cashActive)
            assertEquals(6000, prefs.openingFloatCents)
            assertEquals("09:00", prefs.activeShiftStartTime)
        }
    }

    @Test
    fun `without the portal the shifts come from the cache and the session opens locally`() = runBlocking {
        // The first phase runs with the stub so reload fills the shift cache, and use closes the
        // stub once the list is taken.
        val cached = PortalStub().use {
            val s = States()
            s.reload()
            s.todayShifts.value
        }
        // AppConfig still points at the closed stand-in's port.
        closeLocalSessions()
        // The member is set directly because there is no portal to load the member list from.
        prefs.memberId = 5
        prefs.memberName = "Mika Ost"

        val s = States()
        s.reload()
        assertEquals(cached.map { it.id }.sorted(), s.todayShifts.value.map { it.id }.sorted())
        // Without the portal the suggested float comes from the latest closed local session.
        assertEquals(db.getLatestClosedFloat(), s.suggestedFloatCents.value)
        assertNull(s.serverActiveSession.value)

        // "30,00" becomes 3000 cents, and the returned id is the local active session's id, so the
        // session opens without the portal.
        val id = openCashSession(s.todayShifts.value.first { it.memberName == "Mika Ost" }, "30,00", prefs, db, null)
        assertEquals(db.getActiveCashSession()?.id, id)
        assertEquals(id, prefs.activeSessionId)
        assertEquals(3000, db.getActiveCashSession()?.openingFloatCents)
    }
}
