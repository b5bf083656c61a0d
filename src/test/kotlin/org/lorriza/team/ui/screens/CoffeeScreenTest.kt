/*
 * Runs the coffee-machine screen's top-level functions against a PortalStub opened for each test,
 * and checks the status they leave in three Compose state holders. Each test picks a member by
 * writing the shared TeamPreferences singleton. It then loads or changes data through a screen
 * function run inside coroutineScope, and reads the result through st. Because coroutineScope
 * returns only after every coroutine launched in it has finished, assertions see the state the
 * screen function finally wrote. Form fields are passed as fresh mutableStateOf values, so tests
 * can read what the functions reset or fill in.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lorriza.team.PortalStub
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.CoffeeActionFeedback
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamPreferences

/** Each test gets a fresh portal stand-in, so a lock or fault of one does not reach the next. */
class CoffeeScreenTest {
    /**
     * JUnit 5 creates a new test-class instance per test method by default, so these holders start
     * as false, null and null in every test; reload and the save functions write them.
     */
    private val isLoading = mutableStateOf(false)
    private val errorMsg = mutableStateOf<String?>(null)
    private val status = mutableStateOf<CoffeeStatusData?>(null)
    /**
     * Non-null assertion: reading st before a load or save has filled status throws a
     * NullPointerException, so every test loads or saves first.
     */
    private val st get() = status.value!!

    /** Seed members: 2 Kim Sommer (vorstand, admin), 3 Robin Weiss (may maintain), 4 Sascha Lind (none). */
    private fun actAs(id: Int, code: String, sphere: String, canMaintain: Boolean = false): TeamPreferences =
        TeamPreferences.instance.apply {
            // actAs writes the singleton and returns it, so every TeamPreferences a test holds is
            // the same object; switching member later also changes what an earlier prefs variable
            // reports.
            memberId = id
            memberCode = code
            memberSphere = sphere
            canMaintainCoffee = canMaintain
        }

    /**
     * volunteer passes no maintain flag and admin uses sphere vorstand; the tests expect
     * isCoffeeAdmin false for the first and true for the second.
     */
    private fun volunteer() = actAs(4, "SL", "ehrenamt")
    private fun admin() = actAs(2, "KS", "vorstand")

    /**
     * reload launches its work into the scope passed as this; wrapping it in coroutineScope makes
     * load suspend until that work is done.
     */
    private suspend fun load(prefs: TeamPreferences) = coroutineScope { reload(this, isLoading, errorMsg, prefs, status) }

    private fun on(b: Boolean) = mutableStateOf(b)

    @Test
    fun `status shows machine, intervals, consumables and symptoms`(): Unit = PortalStub().use {
        runBlocking {
            load(volunteer())
            assertNull(errorMsg.value)
            assertFalse(isLoading.value)
            // These figures come from the PortalStub seed: weekly maintenance is due in 2 days,
            // descaling in 6, and milk is already low.
            assertEquals("ready", st.config.effectiveStatus)
            assertEquals(2, st.weeklyInterval.daysRemaining)
            assertEquals(6, st.descalingInterval.daysRemaining)
            assertTrue(st.openFaults.isEmpty())
            assertEquals("low", st.consumables.first { it.id == "milk" }.status)
            assertTrue(st.redFlagSymptoms.any { it.code == "display_error" && !it.autoLockRecommended })
        }
    }

    @Test
    fun `check-in with a display error opens the fault dialog without lock`(): Unit = PortalStub().use {
        runBlocking {
            val prefs = volunteer()
            val symptom = mutableStateOf("")
            val lock = on(true)
            val show = on(false)
            coroutineScope {
                // The display state "error" with all other checks on maps to the display_error
                // symptom and opens the fault dialog. lock starts true to show that the function
                // sets it from the symptom, which the seed marks as not recommending an auto-lock.
                saveCoffeeCheckIn(
                    prefs, null, mutableStateOf("error"), on(true), on(true), on(true), on(true), mutableStateOf(""),
                    symptom, lock, show, this, isLoading, errorMsg, status
                )
            }
            assertTrue(show.value)
            assertEquals("display_error", symptom.value)
            assertFalse(lock.value)
            assertEquals("Sascha Lind", st.config.lastCheckinBy)
        }
    }

    @Test
    fun `check-out with a problem opens the fault dialog set to lock`(): Unit = PortalStub().use {
        runBlocking {
            val prefs = volunteer()
            val symptom = mutableStateOf("")
            val lock = on(false)
            val show = on(false)
            coroutineScope {
                // On check-out, the free-text problem leads the function to pick the
                // pump_dull_trickle symptom and to turn lock on, starting from false.
                saveCoffeeCheckOut(
                    false, prefs, on(true), on(true), on(true), on(true), on(true), mutableStateOf("Pumpe brummt"),
                    null, symptom, lock, show, this, isLoading, errorMsg, status
                )
            }
            assertTrue(show.value)
            assertEquals("pump_dull_trickle", symptom.value)
            assertTrue(lock.value)
            assertEquals("Sascha Lind", st.config.lastCheckoutBy)
        }
    }

    @Test
    fun `weekly maintenance restarts its interval`(): Unit = PortalStub().use {
        runBlocking {
            val prefs = volunteer()
            load(prefs)
            assertEquals(2, st.weeklyInterval.daysRemaining)
            coroutineScope {
                // Weekly maintenance restarts the interval: days remaining go from 2 to a full 7,
                // and its status becomes ok.
                submitWeeklyMaintenance(prefs, on(true), on(true), on(false), null, this, isLoading, errorMsg, status)
            }
            assertEquals(7, st.weeklyInterval.daysRemaining)
            assertEquals("ok", st.weeklyInterval.status)
        }
    }

    @Test
    fun `descaling with vinegar is refused, with a real agent it is logged`(): Unit = PortalStub().use {
        runBlocking {
            val prefs = volunteer()
            load(prefs)
            val real = on(true)
            val noForbidden = on(true)
            val container = on(true)
            val agent = mutableStateOf("Haushaltsessig")
            // descalingBlockReason returns null when descaling may go ahead, otherwise a message;
            // a vinegar agent yields one starting with STOPP even with every check ticked.
            assertTrue(descalingBlockReason(prefs, st, real, noForbidden, container, agent)!!.startsWith("STOPP"))

            agent.value = "Philips/Saeco CA6700"
            assertNull(descalingBlockReason(prefs, st, real, noForbidden, container, agent))
            coroutineScope {
                // After logging, the interval restarts at 90 days and the agent is stored on the
                // config. The form's checkbox states are cleared, as the real flag shows.
                submitDescaling(prefs, real, noForbidden, container, agent, mutableStateOf(""), null, this, isLoading, errorMsg, status)
            }
            assertEquals(90, st.descalingInterval.daysRemaining)
            assertEquals("Philips/Saeco CA6700", st.config.lastDescalingAgent)
            assertFalse(real.value)
        }
    }

    @Test
    fun `a reported fault locks the machine and resolving it unlocks`(): Unit = PortalStub().use {
        runBlocking {
            val prefs = volunteer()
            load(prefs)
            val result = mutableStateOf<CoffeeActionFeedback?>(null)
            coroutineScope {
                // Reporting with lock set makes the portal lock the machine and return the German
                // instruction carried in CoffeeActionFeedback.
                sendFaultReport(
                    prefs, null, mutableStateOf("pump_dull_trickle"), mutableStateOf("tröpfelt nur"), on(true),
                    result, this, isLoading, errorMsg, status
                )
            }
            assertTrue(result.value!!.machineLocked)
            assertEquals("Maschine sofort ausschalten und nicht weiter benutzen.", result.value!!.instructionDe)
            assertEquals("locked", st.config.effectiveStatus)
            val fault = st.openFaults.single()
            assertEquals("tröpfelt nur", fault.description)

            // What FaultItemContent's button sends, followed by its reload.
            BriefingCoffeeApiClient.resolveCoffeeFault(fault.id, "In App behoben & geprüft", true, prefs.memberId, prefs.memberCode)
                .getOrThrow()
            // resolveCoffeeFault does not touch status, so the test reloads to see the machine
            // back to ready with no open fault.
            load(prefs)
            assertEquals("ready", st.config.effectiveStatus)
            assertTrue(st.openFaults.isEmpty())
        }
    }

    @Test
    fun `a consumable goes to low`(): Unit = PortalStub().use {
        runBlocking {
            val prefs = volunteer()
            load(prefs)
            coroutineScope {
                // selectCoffeeStatus sends the change and refreshes status, so the new level and
                // the acting member's name show without a separate load.
                selectCoffeeStatus(this, st.consumables.first { it.id == "beans" }, "low", prefs, isLoading, errorMsg, status)
            }
            val beans = st.consumables.first { it.id == "beans" }
            assertEquals("low", beans.status)
            assertEquals("Sascha Lind", beans.updatedBy)
        }
    }

    @Test
    fun `an admin changes the milk mode and locks and unlocks the machine`(): Unit = PortalStub().use {
        runBlocking {
            val prefs = admin()
            load(prefs)
            assertTrue(isCoffeeAdmin(prefs, st))
            coroutineScope {
                saveMachineConfig(prefs, null, mutableStateOf("external_enabled"), on(false), this, isLoading, errorMsg, status)
            }
            assertEquals("external_enabled", st.config.milkSystemMode)

            val reason = mutableStateOf("Dichtung wird getauscht")
            // Locking stores the given reason on the config; unlocking with the same reason state
            // returns effectiveStatus to ready.
            coroutineScope { switchMachineLock(true, prefs, null, reason, this, isLoading, errorMsg, status) }
            assertEquals("locked", st.config.effectiveStatus)
            assertEquals("Dichtung wird getauscht", st.config.lockReason)
            coroutineScope { switchMachineLock(false, prefs, null, reason, this, isLoading, errorMsg, status) }
            assertEquals("ready", st.config.effectiveStatus)
        }
    }

    @Test
    fun `a member who is no admin sees no Admin tab, the maintain flag grants it`(): Unit = PortalStub().use {
        runBlocking {
            val prefs = volunteer()
            load(prefs)
            assertFalse(isCoffeeAdmin(prefs, st))
            // Member 3 is not vorstand but has canMaintain, and that flag makes isCoffeeAdmin
            // true; the reload gives st the data for this member.
            load(actAs(3, "RW", "ehrenamt", canMaintain = true))
            assertTrue(isCoffeeAdmin(TeamPreferences.instance, st))
        }
    }

    @Test
    fun `descaling for admins only blocks a volunteer but not an admin`(): Unit = PortalStub().use {
        runBlocking {
            val boss = admin()
            // No load comes first: saveMachineConfig itself fills status, and its boolean argument
            // turns on descalingAdminOnly.
            coroutineScope { saveMachineConfig(boss, null, mutableStateOf("external_locked"), on(true), this, isLoading, errorMsg, status) }
            assertTrue(st.config.descalingAdminOnly)
            val agent = mutableStateOf("Durgol")
            // For the admin, the same agent and checks pass; after the volunteer reloads, only the
            // admin-only rule blocks.
            assertNull(descalingBlockReason(boss, st, on(true), on(true), on(true), agent))

            val prefs = volunteer()
            load(prefs)
            assertEquals(
                "Entkalken ist nur für Wartungs-Admins freigegeben.",
                descalingBlockReason(prefs, st, on(true), on(true), on(true), agent)
            )
        }
    }

    @Test
    fun `reload without an active member reports the error`(): Unit = PortalStub().use {
        runBlocking {
            // apply mutates the shared singleton, so clearing memberId makes reload fail before
            // any status is set, leaving status null and isLoading reset.
            val prefs = volunteer().apply { memberId = null }
            load(prefs)
            assertNotNull(errorMsg.value)
            assertNull(status.value)
            assertFalse(isLoading.value)
        }
    }

    @Test
    fun `an unknown consumable shows the portal's error and changes nothing`(): Unit = PortalStub().use {
        runBlocking {
            val prefs = volunteer()
            load(prefs)
            val before = st
            coroutineScope {
                // copy keeps every field but the id, so the unknown id is the only difference;
                // data-class equality then proves status was left untouched.
                selectCoffeeStatus(this, before.consumables.first().copy(id = "sugar"), "low", prefs, isLoading, errorMsg, status)
            }
            assertEquals("Verbrauchsmaterial sugar nicht gefunden.", errorMsg.value)
            assertEquals(before, st)
        }
    }
}
