/*
 * Renders the coffee machine screen. It shows a status header with any open faults, then a tab row
 * for check-in, check-out, maintenance, descaling, consumables and, for maintenance admins only,
 * machine settings, plus a dialog for reporting a fault. All form values are remembered
 * MutableState objects created in CoffeeScreen and passed by reference to the top-level helpers,
 * which call BriefingCoffeeApiClient and write results back into those same states. The write
 * helpers defined here end a successful call with reload, which stores a fresh CoffeeStatusData in
 * `status`. That recomposes the screen, and a changed config reseeds the admin form.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.CoffeeActionFeedback
import org.lorriza.team.data.CoffeeConsumableItem
import org.lorriza.team.data.CoffeeIntervalDue
import org.lorriza.team.data.CoffeeSafetyValidator
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.RedFlagSymptomSpec
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.LocalContext
import org.lorriza.team.ui.Toast
import org.lorriza.team.ui.theme.AccentAmber
import org.lorriza.team.ui.theme.AccentGreen
import org.lorriza.team.ui.theme.LorriZaCream
import org.lorriza.team.ui.theme.LorriZaDarkRed
import org.lorriza.team.ui.theme.LorriZaRed
import org.lorriza.team.ui.theme.TextSecondary

/**
 * Each pair maps a code stored in ciDisplay to its radio label; "ok" is also ciDisplay's initial
 * value, so the first option starts out selected.
 */
private val DISPLAY_STATUSES = listOf(
    "ok" to "Bereit, keine Meldung",
    "descale" to "Entkalken-Hinweis",
    "error" to "Fehlermeldung im Display"
)

/**
 * Pairs of milk-system code and chip label; a chip shows as selected after a load only if its code
 * equals config.milkSystemMode, because the admin form is seeded from that value.
 */
private val MILK_MODES = listOf(
    "external_locked" to "Externes Milchsystem gesperrt",
    "external_enabled" to "Externes Milchsystem freigegeben"
)

/**
 * Owns every piece of screen state through remember, so all form input is lost once CoffeeScreen
 * leaves the composition.
 */
@Composable
fun CoffeeScreen() {
    // prefs supplies memberId and memberCode for every API call below and the local half of the
    // admin check.
    val prefs = TeamPreferences.instance
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Stays null until the first successful fetch; while null, the header is hidden, the fault
    // button is disabled, the consumables list is empty and the admin check relies only on prefs.
    val status = remember { mutableStateOf<CoffeeStatusData?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Holds the requested tab; the tab actually shown is derived from it further down.
    val subTab = remember { mutableStateOf(CoffeeSubTab.CHECKIN) }
    // Seeded once from prefs.preferredLang; only "pl" switches tab labels, consumable cards and
    // the fault dialog to Polish, and any other value gives German.
    val lang = remember { mutableStateOf(prefs.preferredLang) }

    // State of the check-in form, read by saveCoffeeCheckIn when the save button is pressed.
    val ciDisplay = remember { mutableStateOf("ok") }
    val ciVisual = remember { mutableStateOf(false) }
    val ciWater = remember { mutableStateOf(false) }
    val ciBeans = remember { mutableStateOf(false) }
    val ciCup = remember { mutableStateOf(false) }
    val ciNotes = remember { mutableStateOf("") }

    // State of the check-out form, read by saveCoffeeCheckOut.
    val coGroundsWhileOn = remember { mutableStateOf(false) }
    val coWaterEmpty = remember { mutableStateOf(false) }
    val coMilkDone = remember { mutableStateOf(false) }
    val coWipe = remember { mutableStateOf(false) }
    val coPowerOff = remember { mutableStateOf(false) }
    val coNotes = remember { mutableStateOf("") }

    // Weekly maintenance checklist, read by submitWeeklyMaintenance.
    val wkBrewGroup = remember { mutableStateOf(false) }
    val wkInterior = remember { mutableStateOf(false) }
    val wkMilk = remember { mutableStateOf(false) }
    // Monthly maintenance checklist, read by submitMonthlyMaintenance.
    val moDegrease = remember { mutableStateOf(false) }
    val moGrease = remember { mutableStateOf(false) }
    val moHopper = remember { mutableStateOf(false) }

    // Descaling form; descalingBlockReason reads these values on every recomposition to decide
    // whether the submit button is enabled.
    val dsRealDescaler = remember { mutableStateOf(false) }
    val dsNoForbidden = remember { mutableStateOf(false) }
    val dsLargeContainer = remember { mutableStateOf(false) }
    val dsAgent = remember { mutableStateOf("") }
    val dsNotes = remember { mutableStateOf("") }

    // The selected symptom code and lock flag are shared by openFaultDialog, FaultDialog,
    // sendFaultReport and the check-in and check-out save helpers.
    val faultSymptom = remember { mutableStateOf("") }
    val faultLockMachine = remember { mutableStateOf(false) }
    // While true, the fault dialog is composed at the bottom of CoffeeScreen.
    val showFaultDialog = remember { mutableStateOf(false) }
    val faultDescription = remember { mutableStateOf("") }
    // Null keeps the dialog in input mode; a non-null feedback switches it to the result view with
    // a single close button.
    val faultResult = remember { mutableStateOf<CoffeeActionFeedback?>(null) }

    // These defaults only show until the first loaded config overwrites them through the
    // LaunchedEffect below.
    val adminMilkMode = remember { mutableStateOf("external_locked") }
    val adminDescalingOnly = remember { mutableStateOf(false) }
    val adminLockReason = remember { mutableStateOf("") }

    // Keyed on Unit, so it fires once per entry into the composition; reload starts its own
    // coroutine in scope, so the effect returns at once.
    LaunchedEffect(Unit) { reload(scope, isLoading, errorMsg, prefs, status) }
    // The admin form starts from the machine's current config after every load.
    LaunchedEffect(status.value?.config) {
        // The effect re-runs whenever the loaded config differs from the previous one, and then
        // overwrites any unsaved edits in the admin form with the server values.
        status.value?.config?.let {
            adminMilkMode.value = it.milkSystemMode
            adminDescalingOnly.value = it.descalingAdminOnly
        }
    }

    // A local snapshot lets smart casts work and makes every branch of this composition see the
    // same status.
    val st = status.value
    // Admin rights come either from the local prefs or from the server flag in the status, so the
    // ADMIN tab can appear only after a load.
    val admin = isCoffeeAdmin(prefs, st)
    // Tabs keep the enum's declaration order; only ADMIN is ever removed.
    val tabs = CoffeeSubTab.entries.filter { it != CoffeeSubTab.ADMIN || admin }
    // A member who loses admin rights after a reload falls back to the first tab.
    val tab = if (subTab.value in tabs) subTab.value else CoffeeSubTab.CHECKIN

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The progress bar, the error text and the header are stacked above the two action
                // buttons; an error stays visible until the next reload clears it.
                if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                errorMsg.value?.let { Text(it, color = LorriZaRed, fontWeight = FontWeight.Bold) }
                if (st != null) MachineHead(st)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button stays disabled until a status is loaded, because the symptom list
                    // comes from it; openFaultDialog resets the dialog state before showing it.
                    Button(
                        onClick = {
                            openFaultDialog(st, faultSymptom, faultLockMachine, faultDescription, faultResult, showFaultDialog)
                        },
                        enabled = st != null,
                        colors = ButtonDefaults.buttonColors(containerColor = LorriZaRed)
                    ) { Text("Störung melden") }
                    // A manual refresh uses the same reload path as the initial load.
                    OutlinedButton(onClick = { reload(scope, isLoading, errorMsg, prefs, status) }) {
                        Text("Aktualisieren")
                    }
                }
            }
        }
        // The section is shown only when the loaded status has open faults; items are keyed by
        // fault id, so each card keeps its own state across reloads even when the list order
        // changes.
        if (st != null && st.openFaults.isNotEmpty()) {
            item { Text("Offene Störungen", fontWeight = FontWeight.Bold, color = LorriZaDarkRed) }
            items(st.openFaults, key = { it.id }) { fault ->
                Card(Modifier.fillMaxWidth()) {
                    with(FaultItemContent(fault, scope, prefs, context, isLoading, errorMsg, status)) { Content() }
                }
            }
        }
        item {
            // CHECKIN, the fallback, is never filtered out, so tab is always in tabs and indexOf
            // never returns -1.
            TabRow(selectedTabIndex = tabs.indexOf(tab)) {
                tabs.forEach { t ->
                    Tab(
                        selected = tab == t,
                        onClick = { subTab.value = t },
                        text = { Text(if (lang.value == "pl") t.labelPl else t.labelDe) }
                    )
                }
            }
        }
        // Each branch adds its own LazyColumn items below the tab row, so only the chosen tab's
        // form is composed.
        when (tab) {
            CoffeeSubTab.CHECKIN -> item {
                FormCard("Check-In zu Schichtbeginn") {
                    Text("Anzeige im Display", fontWeight = FontWeight.Bold)
                    // Tapping either the row or the radio button stores the same code, so both
                    // paths select the option.
                    DISPLAY_STATUSES.forEach { (code, label) ->
                        Row(
                            Modifier.fillMaxWidth().clickable { ciDisplay.value = code },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = ciDisplay.value == code, onClick = { ciDisplay.value = code })
                            Text(label)
                        }
                    }
                    CheckLine("Sichtprüfung: sauber, nichts undicht", ciVisual)
                    CheckLine("Wassertank frisch gefüllt", ciWater)
                    CheckLine("Bohnenbehälter gefüllt", ciBeans)
                    CheckLine("Probebezug in die Tasse ok", ciCup)
                    NotesField(ciNotes)
                    // The save helper is a suspend function, so it runs in the screen's scope;
                    // besides the form, it gets the fault dialog states and the arguments reload
                    // needs.
                    Button(onClick = {
                        scope.launch {
                            saveCoffeeCheckIn(
                                prefs, context, ciDisplay, ciVisual, ciWater, ciBeans, ciCup, ciNotes,
                                faultSymptom, faultLockMachine, showFaultDialog, scope, isLoading, errorMsg, status
                            )
                        }
                    }) { Text("Check-In speichern") }
                }
            }
            CoffeeSubTab.CHECKOUT -> item {
                FormCard("Check-Out zu Schichtende") {
                    CheckLine("Tresterbehälter bei eingeschalteter Maschine geleert", coGroundsWhileOn)
                    CheckLine("Wassertank geleert", coWaterEmpty)
                    CheckLine("Milchsystem gereinigt", coMilkDone)
                    CheckLine("Maschine und Ablage abgewischt", coWipe)
                    CheckLine("Maschine ausgeschaltet", coPowerOff)
                    NotesField(coNotes)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One loop builds both buttons; the Boolean is passed to
                        // saveCoffeeCheckOut as the health flag and also picks the colour, green
                        // for true and red for false.
                        listOf(true to "Alles in Ordnung", false to "Problem").forEach { (health, label) ->
                            Button(
                                onClick = {
                                    scope.launch {
                                        saveCoffeeCheckOut(
                                            health, prefs, coGroundsWhileOn, coWaterEmpty, coMilkDone, coWipe,
                                            coPowerOff, coNotes, context, faultSymptom, faultLockMachine,
                                            showFaultDialog, scope, isLoading, errorMsg, status
                                        )
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (health) AccentGreen else LorriZaRed
                                )
                            ) { Text(label) }
                        }
                    }
                }
            }
            CoffeeSubTab.MAINTENANCE -> item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    FormCard("Wöchentliche Wartung") {
                        CheckLine("Brühgruppe entnommen und gespült", wkBrewGroup)
                        CheckLine("Innenraum gereinigt", wkInterior)
                        CheckLine("Milchsystem gründlich gereinigt", wkMilk)
                        Button(onClick = {
                            scope.launch {
                                submitWeeklyMaintenance(
                                    prefs, wkBrewGroup, wkInterior, wkMilk, context, scope, isLoading, errorMsg, status
                                )
                            }
                        }) { Text("Wochenwartung speichern") }
                    }
                    FormCard("Monatliche Wartung") {
                        CheckLine("Brühgruppe entfettet (Reinigungstablette)", moDegrease)
                        CheckLine("Brühgruppe geschmiert", moGrease)
                        CheckLine("Bohnenbehälter gereinigt", moHopper)
                        Button(onClick = {
                            scope.launch {
                                submitMonthlyMaintenance(
                                    prefs, moDegrease, moGrease, moHopper, context, scope, isLoading, errorMsg, status
                                )
                            }
                        }) { Text("Monatswartung speichern") }
                    }
                }
            }
            CoffeeSubTab.DESCALING -> item {
                // Computed on every recomposition, so ticking a box or typing an agent updates the
                // message and the button's enabled state at once.
                val block = descalingBlockReason(prefs, st, dsRealDescaler, dsNoForbidden, dsLargeContainer, dsAgent)
                FormCard("Entkalken") {
                    CheckLine("Echter Entkalker (z. B. Philips/Saeco CA6700)", dsRealDescaler)
                    CheckLine("Kein Essig, keine Zitronensäure, nicht nur Wasser", dsNoForbidden)
                    CheckLine("Großer Behälter unter Auslauf und Dampfdüse", dsLargeContainer)
                    OutlinedTextField(
                        value = dsAgent.value,
                        onValueChange = { dsAgent.value = it },
                        label = { Text("Verwendetes Entkalkungsmittel") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    NotesField(dsNotes)
                    block?.let { Text(it, color = LorriZaRed, fontWeight = FontWeight.Bold) }
                    Button(
                        onClick = {
                            scope.launch {
                                submitDescaling(
                                    prefs, dsRealDescaler, dsNoForbidden, dsLargeContainer, dsAgent, dsNotes,
                                    context, scope, isLoading, errorMsg, status
                                )
                            }
                        },
                        enabled = block == null
                    ) { Text("Entkalkung protokollieren") }
                }
            }
            // Consumables become direct LazyColumn items keyed by id; before the first load the
            // list is empty and the tab shows nothing below the tab row.
            CoffeeSubTab.CONSUMABLES -> items(st?.consumables.orEmpty(), key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth()) {
                    CoffeeItemCardContent(item, lang, scope, prefs, isLoading, errorMsg, status)
                }
            }
            CoffeeSubTab.ADMIN -> item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    FormCard("Maschinen-Einstellungen") {
                        Text("Milchsystem", fontWeight = FontWeight.Bold)
                        // Selecting a chip only changes local state; nothing is sent until the
                        // save button below is pressed.
                        MILK_MODES.forEach { (code, label) ->
                            FilterChip(
                                selected = adminMilkMode.value == code,
                                onClick = { adminMilkMode.value = code },
                                label = { Text(label) }
                            )
                        }
                        CheckLine("Entkalken nur durch Wartungs-Admins", adminDescalingOnly)
                        // Sends the milk mode and the descaling admin-only flag together; on
                        // success the reload brings back the config, and the admin form is
                        // reseeded from it.
                        Button(onClick = {
                            scope.launch {
                                saveMachineConfig(
                                    prefs, context, adminMilkMode, adminDescalingOnly, scope, isLoading, errorMsg, status
                                )
                            }
                        }) { Text("Einstellungen speichern") }
                    }
                    FormCard("Maschine sperren / freigeben") {
                        OutlinedTextField(
                            value = adminLockReason.value,
                            onValueChange = { adminLockReason.value = it },
                            label = { Text("Grund der Sperre") },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Locking sends the typed reason, or null if it is blank.
                            Button(
                                onClick = {
                                    scope.launch {
                                        switchMachineLock(true, prefs, context, adminLockReason, scope, isLoading, errorMsg, status)
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = LorriZaRed)
                            ) { Text("Sperren") }
                            // Unlocking never sends a reason and clears the reason field on
                            // success.
                            Button(
                                onClick = {
                                    scope.launch {
                                        switchMachineLock(false, prefs, context, adminLockReason, scope, isLoading, errorMsg, status)
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
                            ) { Text("Freigeben") }
                        }
                    }
                }
            }
        }
    }

    if (showFaultDialog.value) {
        // Without a loaded status the symptom list is empty, so the dialog then offers only the
        // description and the lock switch.
        FaultDialog(
            st?.redFlagSymptoms.orEmpty(), lang, faultSymptom, faultDescription, faultLockMachine, faultResult,
            onSend = {
                scope.launch {
                    sendFaultReport(
                        prefs, context, faultSymptom, faultDescription, faultLockMachine, faultResult,
                        scope, isLoading, errorMsg, status
                    )
                }
            },
            onClose = {
                showFaultDialog.value = false
                faultResult.value = null
                faultDescription.value = ""
            }
        )
    }
}

/**
 * Summarises the machine config and the three maintenance intervals in a cream card at the top of
 * the list.
 */
@Composable
private fun MachineHead(st: CoffeeStatusData) {
    val cfg = st.config
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = LorriZaCream)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(cfg.machineModel, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = LorriZaDarkRed)
            Text(
                "Status: " + when (cfg.effectiveStatus) {
                    "ready" -> "bereit"
                    "locked" -> "gesperrt"
                    else -> cfg.effectiveStatus
                },
                fontWeight = FontWeight.Bold,
                color = if (cfg.effectiveStatus == "ready") AccentGreen else LorriZaRed
            )
            // Shown only when a lock reason exists; for a reason "Leck" and lockedBy "A" the line
            // reads "Gesperrt: Leck (A)", and the parenthesis is left out when lockedBy is null.
            cfg.lockReason?.let { reason ->
                Text("Gesperrt: $reason" + (cfg.lockedBy?.let { " ($it)" } ?: ""), color = LorriZaRed)
            }
            IntervalLine("Wochenwartung", st.weeklyInterval)
            IntervalLine("Monatswartung", st.monthlyInterval)
            IntervalLine("Entkalken", st.descalingInterval)
        }
    }
}

/**
 * Turns an interval into one line; the wording comes from daysRemaining, and the colour comes
 * separately from the server's status string.
 */
@Composable
private fun IntervalLine(label: String, iv: CoffeeIntervalDue) {
    // For example, -3 gives "überfällig seit 3 Tagen", 0 gives "heute fällig" and 5 gives "noch 5
    // Tage".
    val text = when {
        iv.daysRemaining < 0 -> "überfällig seit ${-iv.daysRemaining} Tagen"
        iv.daysRemaining == 0 -> "heute fällig"
        else -> "noch ${iv.daysRemaining} Tage"
    }
    Text(
        "$label (alle ${iv.intervalDays} Tage): $text",
        fontSize = 13.sp,
        color = when (iv.status) {
            "ok" -> TextSecondary
            "overdue" -> LorriZaRed
            else -> AccentAmber
        }
    )
}

/**
 * Wraps a titled checklist or form in a full-width padded card; content is composed inside the
 * Column, so its rows use the 6 dp spacing.
 */
@Composable
private fun FormCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            content()
        }
    }
}

/**
 * The whole row toggles the flag, so a tap on the label works as well as one on the box.
 */
@Composable
private fun CheckLine(label: String, state: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth().clickable { state.value = !state.value },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = state.value, onCheckedChange = { state.value = it })
        Text(label)
    }
}

/**
 * One multi-line notes field bound straight to the given state and reused by every form that takes
 * notes.
 */
@Composable
private fun NotesField(state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text("Notizen") },
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Has two modes picked by faultResult: an input form with symptoms, description and lock switch,
 * or, once a report has succeeded, the server's instructions and lock outcome.
 */
@Composable
private fun FaultDialog(
    symptoms: List<RedFlagSymptomSpec>,
    lang: MutableState<String>,
    faultSymptom: MutableState<String>,
    faultDescription: MutableState<String>,
    faultLockMachine: MutableState<Boolean>,
    faultResult: MutableState<CoffeeActionFeedback?>,
    onSend: () -> Unit,
    onClose: () -> Unit
) {
    val pl = lang.value == "pl"
    val result = faultResult.value
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (pl) "Zgłoś usterkę" else "Störung melden") },
        text = {
            if (result != null) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Picks the instruction in the chosen language and falls back to a fixed
                    // German text when the server sent none.
                    Text((if (pl) result.instructionPl else result.instructionDe) ?: "Störung gemeldet.")
                    Text(
                        if (result.machineLocked) "Maschine ist gesperrt." else "Maschine bleibt freigegeben.",
                        fontWeight = FontWeight.Bold,
                        color = if (result.machineLocked) LorriZaRed else AccentGreen
                    )
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(symptoms, key = { it.code }) { sym ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // Choosing a symptom overwrites the lock switch with that
                                // symptom's recommendation, so the switch has to be changed after
                                // the symptom to override it.
                                faultSymptom.value = sym.code
                                faultLockMachine.value = sym.autoLockRecommended
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = faultSymptom.value == sym.code,
                                onClick = {
                                    faultSymptom.value = sym.code
                                    faultLockMachine.value = sym.autoLockRecommended
                                }
                            )
                            // Severity is shown in brackets exactly as the server sends it.
                            Text("${if (pl) sym.titlePl else sym.titleDe} [${sym.severity}]")
                        }
                    }
                    item {
                        OutlinedTextField(
                            value = faultDescription.value,
                            onValueChange = { faultDescription.value = it },
                            label = { Text(if (pl) "Opis" else "Beschreibung") },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Switch(checked = faultLockMachine.value, onCheckedChange = { faultLockMachine.value = it })
                            Text(if (pl) "  Zablokuj maszynę" else "  Maschine sperren")
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (result == null) {
                Button(onClick = onSend, colors = ButtonDefaults.buttonColors(containerColor = LorriZaRed)) {
                    Text(if (pl) "Zgłoś" else "Melden")
                }
            } else {
                Button(onClick = onClose) { Text(if (pl) "Zamknij" else "Schließen") }
            }
        },
        dismissButton = {
            if (result == null) TextButton(onClick = onClose) { Text(if (pl) "Anuluj" else "Abbrechen") }
        }
    )
}

/** The button raises the dialog on the first symptom unless a preset one is still known. */
private fun openFaultDialog(
    st: CoffeeStatusData?,
    faultSymptom: MutableState<String>,
    faultLockMachine: MutableState<Boolean>,
    faultDescription: MutableState<String>,
    faultResult: MutableState<CoffeeActionFeedback?>,
    showFaultDialog: MutableState<Boolean>
) {
    val symptoms = st?.redFlagSymptoms.orEmpty()
    // Keeps a symptom that is still in the list, otherwise takes the first one; for an empty list
    // the code becomes "" and the lock flag false.
    val sym = symptoms.firstOrNull { it.code == faultSymptom.value } ?: symptoms.firstOrNull()
    faultSymptom.value = sym?.code ?: ""
    faultLockMachine.value = sym?.autoLockRecommended ?: false
    // Clearing the description and the old result makes each opening start in input mode with an
    // empty text.
    faultDescription.value = ""
    faultResult.value = null
    showFaultDialog.value = true
}

/**
 * True if either the local validator grants maintenance rights from the member's sphere and flag,
 * or the loaded status says so; with a null status only the local check counts.
 */
internal fun isCoffeeAdmin(prefs: TeamPreferences, st: CoffeeStatusData?): Boolean =
    CoffeeSafetyValidator.isMaintenanceAdmin(prefs.memberSphere, prefs.canMaintainCoffee) ||
        st?.isMaintenanceAdmin == true

/** The message that keeps the descaling form from being sent, or null when it may go out. */
internal fun descalingBlockReason(
    prefs: TeamPreferences,
    st: CoffeeStatusData?,
    dsRealDescaler: MutableState<Boolean>,
    dsNoForbidden: MutableState<Boolean>,
    dsLargeContainer: MutableState<Boolean>,
    dsAgent: MutableState<String>
): String? {
    // The admin-only rule is checked first, so a non-admin sees this message even with a complete
    // checklist; before the first load this check is skipped.
    if (st?.config?.descalingAdminOnly == true && !isCoffeeAdmin(prefs, st)) {
        return "Entkalken ist nur für Wartungs-Admins freigegeben."
    }
    // Otherwise the validator's message decides, and null enables the button.
    return CoffeeSafetyValidator.validateDescaling(
        dsRealDescaler.value, dsNoForbidden.value, dsLargeContainer.value, dsAgent.value
    )
}

/**
 * Sends the fault and, on success, stores the feedback so the dialog switches to its result view,
 * then triggers a reload. On failure it only shows a toast, so faultResult stays null and the
 * dialog remains ready for another try.
 */
internal suspend fun sendFaultReport(
    prefs: TeamPreferences,
    context: Any?,
    faultSymptom: MutableState<String>,
    faultDescription: MutableState<String>,
    faultLockMachine: MutableState<Boolean>,
    faultResult: MutableState<CoffeeActionFeedback?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    status: MutableState<CoffeeStatusData?>
) {
    BriefingCoffeeApiClient.reportCoffeeFault(
        faultSymptom.value,
        faultDescription.value.ifBlank { null },
        faultLockMachine.value,
        prefs.memberId,
        prefs.memberCode
    ).onSuccess { fb ->
        Toast.makeText(context, "Störung gemeldet!", Toast.LENGTH_SHORT).show()
        faultResult.value = fb
        // reload starts its own coroutine, so this helper returns without waiting for the
        // refreshed status.
        reload(scope, isLoading, errorMsg, prefs, status)
    }.onFailure {
        Toast.makeText(context, it.message ?: "Fehler", Toast.LENGTH_LONG).show()
    }
}

/**
 * Sends the admin form; on success it toasts and reloads, on failure it toasts the error message
 * or "Fehler" and leaves the form as it is.
 */
internal suspend fun saveMachineConfig(
    prefs: TeamPreferences,
    context: Any?,
    adminMilkMode: MutableState<String>,
    adminDescalingOnly: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    status: MutableState<CoffeeStatusData?>
) {
    BriefingCoffeeApiClient.updateCoffeeConfig(
        adminMilkMode.value, adminDescalingOnly.value, prefs.memberId, prefs.memberCode
    ).onSuccess {
        Toast.makeText(context, "Einstellungen gespeichert!", Toast.LENGTH_SHORT).show()
        reload(scope, isLoading, errorMsg, prefs, status)
    }.onFailure {
        Toast.makeText(context, it.message ?: "Fehler", Toast.LENGTH_LONG).show()
    }
}

/**
 * One helper serves both lock buttons; locked decides the request, the toast text and whether the
 * reason field is cleared.
 */
internal suspend fun switchMachineLock(
    locked: Boolean,
    prefs: TeamPreferences,
    context: Any?,
    adminLockReason: MutableState<String>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    status: MutableState<CoffeeStatusData?>
) {
    BriefingCoffeeApiClient.setCoffeeLock(
        locked, if (locked) adminLockReason.value.ifBlank { null } else null, prefs.memberId, prefs.memberCode
    ).onSuccess {
        Toast.makeText(context, if (locked) "Maschine gesperrt!" else "Maschine freigegeben!", Toast.LENGTH_SHORT).show()
        // After a lock the reason stays in the field; only a successful unlock clears it.
        if (!locked) adminLockReason.value = ""
        reload(scope, isLoading, errorMsg, prefs, status)
    }.onFailure {
        Toast.makeText(context, it.message ?: "Fehler", Toast.LENGTH_LONG).show()
    }
}

/**
 * Not a suspend function: it launches its own coroutine, so callers and composables can call it
 * directly. On failure the previous status is kept, so the old data stays on screen under the
 * error text.
 */
internal fun reload(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    prefs: TeamPreferences,
    status: MutableState<CoffeeStatusData?>
) {
    scope.launch {
        isLoading.value = true
        // Clearing the error before the fetch means a successful reload also removes an earlier
        // failure message.
        errorMsg.value = null
        BriefingCoffeeApiClient.fetchCoffeeStatus(prefs.memberId, prefs.memberCode)
            .onSuccess { status.value = it }
            .onFailure { errorMsg.value = it.message ?: "Fehler" }
        isLoading.value = false
    }
}

/**
 * Sends a new status code for one consumable in its own coroutine. Success triggers a reload, so
 * the card shows the server's value. Failure only sets errorMsg, which appears in the header with
 * no toast, and status stays untouched.
 */
internal fun selectCoffeeStatus(
    scope: CoroutineScope,
    item: CoffeeConsumableItem,
    stCode: String,
    prefs: TeamPreferences,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    status: MutableState<CoffeeStatusData?>
) {
    scope.launch {
        BriefingCoffeeApiClient.updateCoffeeConsumable(item.id, stCode, prefs.memberId, prefs.memberCode)
            .onSuccess { reload(scope, isLoading, errorMsg, prefs, status) }
            .onFailure { errorMsg.value = it.message ?: "Fehler" }
    }
}
