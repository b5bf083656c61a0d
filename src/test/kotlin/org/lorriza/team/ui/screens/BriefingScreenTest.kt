/*
 * Runs the briefing screen's action functions end to end against a fresh stub portal per test.
 * Screen holds the same states the composable owns and passes them to reloadAll and each action,
 * which write results back into them. settle wraps each call in coroutineScope, so assertions run
 * only after every launched coroutine has finished, reloads included. Two Screen objects stand for
 * two members. They share TeamPreferences.instance, so picking the second member also switches the
 * first, which is why checks on the first Screen come before that pick.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lorriza.team.PortalStub
import org.lorriza.team.data.BfdBreakCalculator
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData

class BriefingScreenTest {
    /** The states BriefingScreen holds, handed to the actions the same way. */
    private class Screen {
        /**
         * prefs is read once at construction, so a Screen must be created after PortalStub has set
         * TeamPreferences.instance.
         */
        val prefs = TeamPreferences.instance
        val isLoading = mutableStateOf(false)
        val errorMsg = mutableStateOf<String?>(null)
        val members = mutableStateOf<List<TeamMember>>(emptyList())
        val showMemberPicker = mutableStateOf(false)
        val briefing = mutableStateOf<BriefingTodayData?>(null)
        /**
         * Starts at "8-15"; the first test expects a load to overwrite it with the briefing's
         * inferredSlot.
         */
        val selectedSlot = mutableStateOf("8-15")
        val checkFirst = mutableStateOf(false)
        val checkLast = mutableStateOf(false)
        val coffeeMini = mutableStateOf<CoffeeStatusData?>(null)
        val subTab = mutableStateOf(BriefingSubTab.TODAY)
        val wbChecklist = mutableStateMapOf<String, Boolean>()
        val wbProfile = mutableStateOf<WellbeingProfileData?>(null)
        val wbAvailMode = mutableStateOf("shifts_only")
        val wbCustomHours = mutableStateOf("")
        val wbChannel = mutableStateOf("portal")
        val wbBoundaryNote = mutableStateOf("")
        val teamWellbeing = mutableStateOf<List<TeamWellbeingMember>>(emptyList())
        val answerDrafts = mutableStateMapOf<Int, String>()
        /**
         * b throws when nothing has loaded, so it is only usable after pick.
         */
        val b get() = briefing.value!!

        /** Runs an action and waits for everything it launched, reloads included. */
        suspend fun <T> settle(action: suspend (CoroutineScope) -> T): T = coroutineScope { action(this) }

        /**
         * The screen states are passed in the order reloadAll declares them; each action below
         * takes its own order.
         */
        fun reload(scope: CoroutineScope) = reloadAll(scope, isLoading, errorMsg, prefs, members, showMemberPicker,
            briefing, selectedSlot, checkFirst, checkLast, coffeeMini, subTab, wbChecklist, wbProfile, wbAvailMode,
            wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing)

        /** Picks the member in the picker, as the screen's dialog does, and loads the briefing. */
        suspend fun pick(code: String) {
            // Clearing the member first makes the reload take the no-member path, which fills
            // members and raises the picker, giving the list searched below.
            prefs.memberId = null
            settle { reload(it) }
            // single throws unless exactly one member has that code. SetActiveMember builds a
            // handler, which is invoked immediately with a null third argument.
            SetActiveMember(prefs, members.value.single { it.shortCode == code }, null, showMemberPicker)()
            // The second reload now takes the member path and loads that member's briefing.
            settle { reload(it) }
        }
    }

    /**
     * use closes the stub even when the block throws, so each test leaves no process running.
     */
    private fun stub(block: suspend () -> Unit) = PortalStub().use { runBlocking { block() } }

    @Test
    fun `the briefing loads for the active member with slot, coffee, contacts and wellbeing`() = stub {
        val s = Screen()
        // The expected counts, names and contacts below come from the stub portal's seed data.
        s.pick("KS")
        assertNull(s.errorMsg.value)
        assertFalse(s.isLoading.value)
        assertFalse(s.showMemberPicker.value)
        assertEquals(5, s.members.value.size)
        assertEquals(4, s.b.tasks.size)
        assertEquals(2, s.b.requests.size)
        assertEquals(2, s.b.shoppingList.size)
        assertEquals(2, s.b.eventsToday.size)
        assertEquals("Saal ab 20 Uhr vermietet", s.b.lockPeriodsToday.single().title)
        // A load copies the inferred slot and last-shift flag into the selection states the
        // check-in reads.
        assertEquals(s.b.inferredSlot, s.selectedSlot.value)
        assertEquals(s.b.inferredLastShift, s.checkLast.value)
        assertNotNull(s.coffeeMini.value)
        assertEquals(2, s.wbProfile.value?.memberId)
        assertEquals(5, s.teamWellbeing.value.size)
        // Each emergency contact carries both a German and a Polish role name.
        val board = s.b.emergencyContacts.single { it.roleDe == "Vorstand" }
        assertEquals("Zarząd", board.rolePl)
        assertEquals("+49 000 1234567", board.phone)
    }

    @Test
    fun `without an active member only the members load and the picker is raised`() = stub {
        val s = Screen()
        s.prefs.memberId = null
        s.settle { s.reload(it) }
        assertTrue(s.showMemberPicker.value)
        assertEquals(5, s.members.value.size)
        assertNull(s.briefing.value)
        assertNull(s.errorMsg.value)
    }

    @Test
    fun `an unreachable portal ends the load with an error`() {
        // Starting and closing a stub leaves AppConfig pointing at a port where nothing listens.
        // With memberId 2 set, the reload takes the briefing path and fails to connect.
        PortalStub().close()
        val s = Screen()
        s.prefs.memberId = 2
        runBlocking { s.settle { s.reload(it) } }
        assertNotNull(s.errorMsg.value)
        assertFalse(s.isLoading.value)
        assertNull(s.briefing.value)
    }

    @Test
    fun `check in as first shift, switch the flag, and the other member sees who is on site`() = stub {
        val s = Screen()
        s.pick("KS")
        assertNull(s.b.myActiveCheckin)
        // The check-in reads these selection states, so they are set before the call.
        s.selectedSlot.value = "8-15"
        s.checkFirst.value = true
        s.checkLast.value = false
        s.settle {
            briefingCheckIn(null, it, s.prefs, s.selectedSlot, s.checkFirst, s.checkLast, s.isLoading, s.errorMsg,
                s.members, s.showMemberPicker, s.briefing, s.coffeeMini, s.subTab, s.wbChecklist, s.wbProfile,
                s.wbAvailMode, s.wbCustomHours, s.wbChannel, s.wbBoundaryNote, s.teamWellbeing)
        }
        val mine = s.b.myActiveCheckin!!
        assertTrue(mine.isFirstShift)
        assertEquals("8-15", mine.timeSlot)

        s.settle {
            // BriefingFirstShiftCheckin builds a handler that is then called with the scope; after
            // the reload, the check-in is no longer flagged first shift.
            BriefingFirstShiftCheckin(mine, s.prefs, it, s.isLoading, s.errorMsg, s.members, s.showMemberPicker,
                s.briefing, s.selectedSlot, s.checkFirst, s.checkLast, s.coffeeMini, s.subTab, s.wbChecklist,
                s.wbProfile, s.wbAvailMode, s.wbCustomHours, s.wbChannel, s.wbBoundaryNote, s.teamWellbeing)(it)
        }
        assertFalse(s.b.myActiveCheckin!!.isFirstShift)

        val other = Screen()
        // Picking RW switches the shared prefs; RW then sees KS as the only member on site and
        // checked in.
        other.pick("RW")
        assertEquals(listOf("KS"), other.b.activeOnSite.map { it.memberShortCode })
        assertTrue(other.teamWellbeing.value.single { it.shortCode == "KS" }.checkedInNow)
    }

    @Test
    fun `a task is ticked and unticked`() = stub {
        val s = Screen()
        s.pick("KS")
        // The task is looked up from s.b on each call, so the second toggle acts on the state the
        // first one reloaded.
        suspend fun toggle() = s.settle {
            BriefingScreenToggleAction(it, s.b.tasks.single { t -> t.id == 2 }, s.prefs, s.isLoading, s.errorMsg,
                s.members, s.showMemberPicker, s.briefing, s.selectedSlot, s.checkFirst, s.checkLast, s.coffeeMini,
                s.subTab, s.wbChecklist, s.wbProfile, s.wbAvailMode, s.wbCustomHours, s.wbChannel, s.wbBoundaryNote,
                s.teamWellbeing, null)()
        }
        toggle()
        val done = s.b.tasks.single { it.id == 2 }
        assertTrue(done.completed)
        assertEquals("KS", done.completedByCode)
        toggle()
        assertFalse(s.b.tasks.single { it.id == 2 }.completed)
    }

    @Test
    fun `a question is answered and an info is marked done`() = stub {
        val s = Screen()
        s.pick("RW")
        val question = s.b.requests.single { it.kind == "question" }
        // The handler stores the text in answerDrafts under the question id. The launcher reads it
        // back, and after a successful submit the entry is removed.
        DraftChangeHandler(s.answerDrafts, question)("Im Schlüsselkasten, Haken 3.")
        s.settle {
            BriefingAnswerLauncher(it, question, s.answerDrafts[question.id]!!, s.prefs, s.answerDrafts, s.isLoading,
                s.errorMsg, s.members, s.showMemberPicker, s.briefing, s.selectedSlot, s.checkFirst, s.checkLast,
                s.coffeeMini, s.subTab, s.wbChecklist, s.wbProfile, s.wbAvailMode, s.wbCustomHours, s.wbChannel,
                s.wbBoundaryNote, s.teamWellbeing)()
        }
        assertFalse(s.answerDrafts.containsKey(question.id))
        val answered = s.b.requests.single { it.id == question.id }
        assertEquals("Im Schlüsselkasten, Haken 3.", answered.answerText)
        assertEquals("Robin Weiss", answered.answeredByName)

        val info = s.b.requests.single { it.kind == "info" }
        s.settle {
            // An info request is submitted with empty text; afterwards it no longer appears in the
            // list.
            BriefingScreenSubmitAction(it, info, "", s.prefs, s.answerDrafts, s.isLoading, s.errorMsg, s.members,
                s.showMemberPicker, s.briefing, s.selectedSlot, s.checkFirst, s.checkLast, s.coffeeMini, s.subTab,
                s.wbChecklist, s.wbProfile, s.wbAvailMode, s.wbCustomHours, s.wbChannel, s.wbBoundaryNote,
                s.teamWellbeing)()
        }
        assertTrue(s.b.requests.none { it.id == info.id })
    }

    @Test
    fun `a request with an empty title is refused, a titled one reaches the other member`() = stub {
        val s = Screen()
        s.pick("KS")
        val title = mutableStateOf("  ")
        val details = mutableStateOf("Bitte bis Freitag")
        // A blank title comes back as a failed Result carrying the message, and the request count
        // stays at the seeded 2.
        val refused = s.settle { briefingCreateRequest(null, s.prefs, "task", "high", title, details) { s.reload(it) } }
        assertEquals("Bitte einen Titel eingeben.", refused.exceptionOrNull()?.message)
        assertEquals(2, s.b.requests.size)

        title.value = "Flyer auslegen"
        // On success the title state is cleared to "", ready for the next entry.
        s.settle { briefingCreateRequest(null, s.prefs, "task", "high", title, details) { s.reload(it) } }
        assertEquals("", title.value)
        val other = Screen()
        other.pick("RW")
        val created = other.b.requests.single { it.title == "Flyer auslegen" }
        assertEquals("high", created.priority)
        assertEquals("Kim Sommer", created.createdByName)
        assertEquals("Bitte bis Freitag", created.details)
    }

    @Test
    fun `a shopping item is added and marked bought`() = stub {
        val s = Screen()
        s.pick("KS")
        val name = mutableStateOf("Hafermilch")
        // Adding records the current member as the one who added the item and clears the name
        // state.
        s.settle { briefingAddShopItem(null, s.prefs, name, "lebensmittel") { s.reload(it) } }
        val item = s.b.shoppingList.single { it.itemName == "Hafermilch" }
        assertEquals("Kim Sommer", item.addedByName)
        assertEquals("", name.value)

        s.settle {
            // Running this action on the shopping item removes it from the reloaded list.
            BriefingLoadAction(it, item, s.prefs, s.isLoading, s.errorMsg, s.members, s.showMemberPicker, s.briefing,
                s.selectedSlot, s.checkFirst, s.checkLast, s.coffeeMini, s.subTab, s.wbChecklist, s.wbProfile,
                s.wbAvailMode, s.wbCustomHours, s.wbChannel, s.wbBoundaryNote, s.teamWellbeing)()
        }
        assertTrue(s.b.shoppingList.none { it.id == item.id })
    }

    @Test
    fun `check out with notes closes the check-in and hands the notes over`() = stub {
        val s = Screen()
        s.pick("KS")
        s.settle {
            briefingCheckIn(null, it, s.prefs, s.selectedSlot, s.checkFirst, s.checkLast, s.isLoading, s.errorMsg,
                s.members, s.showMemberPicker, s.briefing, s.coffeeMini, s.subTab, s.wbChecklist, s.wbProfile,
                s.wbAvailMode, s.wbCustomHours, s.wbChannel, s.wbBoundaryNote, s.teamWellbeing)
        }
        val notes = mutableStateOf("Kuchen im Kühlschrank.")
        val issues = mutableStateOf("Spülmaschine piept.")
        val ack = mutableStateOf(true)
        // Check-out returns a Result with the confirmation text and clears the notes state. The
        // closed check-in becomes myLastCheckinToday, and its open issues reach other members
        // through recentHandovers.
        val result = s.settle { briefingCheckOut(null, s.prefs, s.b.myActiveCheckin!!, notes, issues, ack) { s.reload(it) } }
        assertEquals("Übergabe gespeichert.", result.getOrNull())
        assertNull(s.b.myActiveCheckin)
        assertEquals("", notes.value)
        val closed = s.b.myLastCheckinToday!!
        assertEquals("Kuchen im Kühlschrank.", closed.handoverNotes)
        assertTrue(closed.wellbeingAcknowledged)

        val other = Screen()
        other.pick("RW")
        assertEquals("Spülmaschine piept.", other.b.recentHandovers.first().openIssues)
    }

    @Test
    fun `a BFD member sends the closed check-in to the timesheet with the rule's break, once`() = stub {
        val s = Screen()
        // AN is seeded in the BFD sphere with a closed check-in that has not yet been synced.
        s.pick("AN")
        assertTrue(BfdBreakCalculator.isBfdSphere(s.prefs.memberSphere))
        val lastClosed = s.b.myLastCheckinToday!!
        assertFalse(lastClosed.timesheetSynced)
        // The break comes from the gross minutes of the closed check-in; the test expects 30 for
        // the seeded span.
        val ruleBreak = BfdBreakCalculator.requiredBreakMinutes(checkinGrossMinutes(lastClosed)!!)
        assertEquals(30, ruleBreak)

        // Desktop toasts go to stdout, so each sync returns the captured output for the
        // assertions.
        suspend fun sync() = toasts {
            s.settle {
                briefingBfdSync(lastClosed, null, it, s.prefs, s.isLoading, s.errorMsg, s.members, s.showMemberPicker,
                    s.briefing, s.selectedSlot, s.checkFirst, s.checkLast, s.coffeeMini, s.subTab, s.wbChecklist,
                    s.wbProfile, s.wbAvailMode, s.wbCustomHours, s.wbChannel, s.wbBoundaryNote, s.teamWellbeing)
            }
        }
        // The first sync reports the span and the break and sets timesheetSynced. The second call
        // sees that flag and only reports it is already there, so the sync happens once.
        assertTrue(sync().contains("ZEFEB übernommen (08:00–15:05, Pause $ruleBreak Min.)"))
        assertTrue(s.b.myLastCheckinToday!!.timesheetSynced)
        assertTrue(sync().contains("BFD-Übernahme: Check-in ist schon in der Zeiterfassung."))
    }

    @Test
    fun `a saved wellbeing profile comes back in the form and in the team's list`() = stub {
        val s = Screen()
        s.pick("SL")
        // The form states are filled before the save, which reads them together with the checklist
        // map.
        s.wbAvailMode.value = "custom_hours"
        s.wbCustomHours.value = "Mo–Mi 17–19 Uhr"
        s.wbChannel.value = "email"
        s.wbBoundaryNote.value = "Keine Anrufe nach 20 Uhr"
        s.wbChecklist["notifications_off"] = true
        s.settle {
            saveWellbeingProfile(s.wbChecklist, s.prefs, s.wbAvailMode, s.wbCustomHours, s.wbChannel,
                s.wbBoundaryNote, null, it, s.isLoading, s.errorMsg, s.members, s.showMemberPicker, s.briefing,
                s.selectedSlot, s.checkFirst, s.checkLast, s.coffeeMini, s.subTab, s.wbProfile, s.teamWellbeing)
        }
        // The saved profile comes back with a checklistProgress equal to the ticked map.
        assertEquals(mapOf("notifications_off" to true), s.wbProfile.value?.checklistProgress)

        val other = Screen()
        other.pick("KS")
        // Another member sees every saved field in the team list.
        val sascha = other.teamWellbeing.value.single { it.shortCode == "SL" }
        assertEquals("custom_hours", sascha.availabilityMode)
        assertEquals("Mo–Mi 17–19 Uhr", sascha.customHoursText)
        assertEquals("email", sascha.preferredChannel)
        assertEquals("Keine Anrufe nach 20 Uhr", sascha.boundaryNote)
    }

    /** The app's toasts are printed on the desktop; this returns what the block printed. */
    private suspend fun toasts(block: suspend () -> Unit): String {
        // Swaps System.out for a UTF-8 autoflush stream into a buffer and restores it in finally,
        // even if the block throws. Output from any other thread during the block is captured as
        // well.
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            block()
        } finally {
            System.setOut(old)
        }
        return out.toString("UTF-8")
    }
}
