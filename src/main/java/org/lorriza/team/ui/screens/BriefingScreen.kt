/*
 * Shows the team's daily briefing and lets the chosen member act on it: check in and out of a
 * shift, tick tasks, answer and raise requests, keep the shopping list, read emergency contacts
 * and edit their reachability profile. All screen state lives in remembered holders created in
 * BriefingScreen and handed one by one to top-level helpers and small function classes. Actions
 * such as creating a request, adding a shopping entry or checking out call the portal through
 * BriefingCoffeeApiClient and on success call reloadAll, which refetches members, briefing, coffee
 * status and both wellbeing lists in parallel and writes the results back into those holders.
 * Without a stored member id only the member list is fetched and the picker opens.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.BfdBreakCalculator
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.BriefingRequestItem
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.ShiftCheckinRecord
import org.lorriza.team.data.ShoppingItem
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData
import org.lorriza.team.ui.LocalContext
import org.lorriza.team.ui.Toast
import org.lorriza.team.ui.theme.AccentGreen
import org.lorriza.team.ui.theme.LorriZaCream
import org.lorriza.team.ui.theme.LorriZaDarkRed
import org.lorriza.team.ui.theme.LorriZaRed
import org.lorriza.team.ui.theme.TextSecondary

/**
 * Default check-in slots; the check-in row appends the briefing's inferredSlot and drops
 * duplicates, so an inferred "8-15" adds nothing while an inferred slot outside this list gets its
 * own chip.
 */
private val SLOTS = listOf("8-15", "15-22")
/**
 * Pairs of portal code and chip label shown through ChipRow, which stores only the code; the lists
 * below follow the same pattern, so the codes, not the labels, are what gets sent.
 */
private val REQUEST_KINDS = listOf("task" to "Aufgabe", "question" to "Frage", "info" to "Info")
private val REQUEST_PRIORITIES = listOf("normal" to "Normal", "high" to "Dringend")
/**
 * The add form starts on "sonstiges".
 */
private val SHOP_CATEGORIES = listOf(
    "lebensmittel" to "Lebensmittel", "getraenke" to "Getränke", "haushalt" to "Haushalt", "sonstiges" to "Sonstiges"
)
/**
 * Reachability mode codes; the team list turns a member's code into this label and shows an
 * unknown code as it is. Only "custom_hours" reveals the hours field.
 */
private val AVAILABILITY_MODES = listOf(
    "shifts_only" to "Nur in Schichten", "custom_hours" to "Eigene Zeiten", "always" to "Jederzeit"
)
/**
 * Channel codes; as with the modes, a code missing here is shown raw in the team list.
 */
private val CHANNELS = listOf("portal" to "Portal", "email" to "E-Mail", "phone" to "Telefon")
/**
 * Built-in checklist keys with labels. The profile form lists these first, then any extra keys the
 * portal returned, labelled by the raw key.
 */
private val WB_CHECKLIST = listOf(
    "notifications_off" to "Benachrichtigungen außerhalb der Schicht aus",
    "no_private_number" to "Keine private Nummer weitergegeben",
    "knows_boundaries" to "Grenzen im Team besprochen"
)

/**
 * Holds all screen state in remembered holders, so a language switch, which makes MainApp rebuild
 * the screen, drops unsaved input and loads again. lang is read from the preferences on each
 * composition.
 */
@Composable
fun BriefingScreen() {
    val prefs = TeamPreferences.instance
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lang = prefs.preferredLang
    val isPL = lang == "pl"

    // Shared by every load: isLoading shows the progress bar and disables Aktualisieren, errorMsg
    // holds the text of the latest failure.
    val isLoading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val members = remember { mutableStateOf<List<TeamMember>>(emptyList()) }
    // reloadAll sets it after fetching the member list: true exactly when no member id is stored.
    val showMemberPicker = remember { mutableStateOf(false) }
    val briefing = remember { mutableStateOf<BriefingTodayData?>(null) }
    // Starting values only: each successful briefing load replaces slot and both flags with the
    // portal's inferred ones, discarding chips the user changed.
    val selectedSlot = remember { mutableStateOf("8-15") }
    val checkFirst = remember { mutableStateOf(false) }
    val checkLast = remember { mutableStateOf(false) }
    val coffeeMini = remember { mutableStateOf<CoffeeStatusData?>(null) }
    // reloadAll's body never writes it, so the chosen sub-tab survives a refresh.
    val subTab = remember { mutableStateOf(BriefingSubTab.TODAY) }
    // Checklist key to ticked state; each successful wellbeing load clears it and refills it from
    // the profile, so unsaved ticks are lost on refresh.
    val wbChecklist = remember { mutableStateMapOf<String, Boolean>() }
    val wbProfile = remember { mutableStateOf<WellbeingProfileData?>(null) }
    // Form copies of the profile fields; a load overwrites them, with null hours and note becoming
    // empty strings.
    val wbAvailMode = remember { mutableStateOf("shifts_only") }
    val wbCustomHours = remember { mutableStateOf("") }
    val wbChannel = remember { mutableStateOf("portal") }
    val wbBoundaryNote = remember { mutableStateOf("") }
    val teamWellbeing = remember { mutableStateOf<List<TeamWellbeingMember>>(emptyList()) }
    // Draft answers keyed by request id. reloadAll never receives this map, so drafts survive
    // reloads.
    val answerDrafts = remember { mutableStateMapOf<Int, String>() }

    // Form input outside reloadAll: it survives reloads and is cleared only by its own successful
    // submit (check-out, new request, shop add). Kind, priority and category are never reset and
    // keep the last choice.
    val handoverNotes = remember { mutableStateOf("") }
    val openIssues = remember { mutableStateOf("") }
    val wellbeingAck = remember { mutableStateOf(false) }
    val reqKind = remember { mutableStateOf("task") }
    val reqPriority = remember { mutableStateOf("normal") }
    val reqTitle = remember { mutableStateOf("") }
    val reqDetails = remember { mutableStateOf("") }
    val shopName = remember { mutableStateOf("") }
    val shopCategory = remember { mutableStateOf("sonstiges") }

    // Returns at once: reloadAll starts its own coroutine on scope, so callers in click handlers
    // and suspend functions don't wait for the fetches.
    val reload: () -> Unit = {
        reloadAll(scope, isLoading, errorMsg, prefs, members, showMemberPicker, briefing, selectedSlot,
            checkFirst, checkLast, coffeeMini, subTab, wbChecklist, wbProfile, wbAvailMode, wbCustomHours,
            wbChannel, wbBoundaryNote, teamWellbeing)
    }
    // Runs on every entry into composition, including the rebuild after a language switch.
    LaunchedEffect(Unit) { reload() }

    // Opened by reloadAll when no member id is stored, or by the Mitglied wechseln button.
    if (showMemberPicker.value) {
        // Closing by clicking outside is refused until a member is stored, so the first choice
        // can't be skipped.
        AlertDialog(
            onDismissRequest = { if (prefs.memberId != null) showMemberPicker.value = false },
            title = { Text("Wer bist du?") },
            text = {
                LazyColumn {
                    items(members.value) { m ->
                        TextButton(onClick = { SetActiveMember(prefs, m, context, showMemberPicker)(); reload() }) {
                            Text("${m.name} (${m.shortCode ?: "–"}) · ${m.sphere}")
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = reload) { Text("Neu laden") } }
        )
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(Modifier.weight(1f)) {
                // Date and time stay blank until a briefing has loaded.
                Text("Briefing ${briefing.value?.date ?: ""}", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = LorriZaDarkRed)
                Text("${prefs.memberName ?: "Kein Mitglied gewählt"} · ${briefing.value?.berlinTime ?: ""}", fontSize = 12.sp, color = TextSecondary)
            }
            TextButton(onClick = { showMemberPicker.value = true }) { Text("Mitglied wechseln") }
            // Disabled during a load; other actions can still start a reload meanwhile.
            Button(onClick = reload, enabled = !isLoading.value) { Text("Aktualisieren") }
        }
        if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Only the latest failure is shown; a reload clears it first.
        errorMsg.value?.let { Text(it, color = LorriZaRed, modifier = Modifier.padding(horizontal = 16.dp)) }
        // The index is the enum ordinal, so tab order follows BriefingSubTab's declaration order.
        SecondaryTabRow(selectedTabIndex = subTab.value.ordinal) {
            BriefingSubTab.entries.forEach { tab ->
                Tab(
                    selected = subTab.value == tab,
                    onClick = BriefingSubTabSelector(tab, subTab),
                    text = { BriefingSubTabLabel(isPL, tab, subTab.value == tab)() }
                )
            }
        }
        // Read once so every branch below sees the same briefing; in TODAY it is non-null after
        // the check.
        val b = briefing.value
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            when (subTab.value) {
                BriefingSubTab.TODAY -> {
                    // Without a briefing the Today tab shows just a notice; return@LazyColumn ends
                    // the list builder, so none of the items below are added.
                    if (b == null) {
                        item { Text("Kein Briefing geladen.", color = TextSecondary) }
                        return@LazyColumn
                    }
                    // An open check-in swaps the form for the running shift's card with switches
                    // and handover fields.
                    val myActive = b.myActiveCheckin
                    item {
                        SectionCard(if (myActive == null) "Check-in" else "Deine Schicht (${myActive.timeSlot})") {
                            if (myActive == null) {
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    (SLOTS + b.inferredSlot).distinct().forEach { slot ->
                                        FilterChip(selected = selectedSlot.value == slot, onClick = { selectedSlot.value = slot }, label = { Text(slot) })
                                    }
                                }
                                LabeledCheckbox("Erste Schicht des Tages (Aufschließen)", checkFirst.value) { checkFirst.value = it }
                                LabeledCheckbox("Letzte Schicht des Tages (Abschließen)", checkLast.value) { checkLast.value = it }
                                // Clickable only with a stored member; briefingCheckIn gets the
                                // slot, both flags and every holder reloadAll takes.
                                Button(onClick = {
                                    scope.launch {
                                        briefingCheckIn(context, scope, prefs, selectedSlot, checkFirst, checkLast, isLoading, errorMsg,
                                            members, showMemberPicker, briefing, coffeeMini, subTab, wbChecklist, wbProfile,
                                            wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing)
                                    }
                                }, enabled = prefs.memberId != null) { Text("Einchecken") }
                            } else {
                                Text("Eingecheckt seit ${myActive.checkedInAt}", fontSize = 12.sp, color = TextSecondary)
                                // The switch has no local state: its new value is ignored,
                                // BriefingFirstShiftCheckin is launched, and the switch moves only
                                // once a reload brings a briefing with a changed isFirstShift. The
                                // last-shift switch below works the same way.
                                LabeledSwitch("Erste Schicht (Aufschließen)", myActive.isFirstShift) {
                                    scope.launch(block = BriefingFirstShiftCheckin(myActive, prefs, scope, isLoading, errorMsg, members,
                                        showMemberPicker, briefing, selectedSlot, checkFirst, checkLast, coffeeMini, subTab, wbChecklist,
                                        wbProfile, wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing))
                                }
                                LabeledSwitch("Letzte Schicht (Abschließen)", myActive.isLastShift) {
                                    scope.launch(block = BriefingLastShiftCheckin(myActive, prefs, scope, isLoading, errorMsg, members,
                                        showMemberPicker, briefing, selectedSlot, checkFirst, checkLast, coffeeMini, subTab, wbChecklist,
                                        wbProfile, wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing))
                                }
                                // Free text sent with the check-out; reloads leave it as typed.
                                OutlinedTextField(handoverNotes.value, { handoverNotes.value = it }, label = { Text("Übergabe-Notizen") }, modifier = Modifier.fillMaxWidth())
                                OutlinedTextField(openIssues.value, { openIssues.value = it }, label = { Text("Offene Punkte") }, modifier = Modifier.fillMaxWidth())
                                LabeledCheckbox("Ich gehe jetzt offline und lasse die Arbeit hier", wellbeingAck.value) { wellbeingAck.value = it }
                                // briefingCheckOut resets both text fields and the acknowledgement
                                // only on success, so a failed check-out keeps the input for a
                                // retry.
                                Button(onClick = {
                                    scope.launch {
                                        briefingCheckOut(context, prefs, myActive, handoverNotes, openIssues, wellbeingAck, reload)
                                    }
                                }, colors = ButtonDefaults.buttonColors(containerColor = LorriZaDarkRed)) { Text("Auschecken") }
                            }
                        }
                    }
                    // Only today's last check-in qualifies, and only if it is closed and not yet
                    // synced to the timesheet; otherwise lastClosed is null and the card is
                    // skipped.
                    val lastClosed = b.myLastCheckinToday?.takeIf { it.checkedOutAt != null && !it.timesheetSynced }
                    // The card further needs a stored sphere that BfdBreakCalculator.isBfdSphere
                    // accepts.
                    if (BfdBreakCalculator.isBfdSphere(prefs.memberSphere) && lastClosed != null) {
                        item {
                            SectionCard("BFD-Zeiterfassung") {
                                Text("${lastClosed.timeSlot}: ${lastClosed.checkedInAt} – ${lastClosed.checkedOutAt}", fontSize = 12.sp)
                                // The break line is left out when either time lacks an hh:mm part.
                                checkinGrossMinutes(lastClosed)?.let {
                                    Text("Pause nach Regel: ${BfdBreakCalculator.requiredBreakMinutes(it)} Min.", fontSize = 12.sp, color = TextSecondary)
                                }
                                Button(onClick = {
                                    scope.launch {
                                        briefingBfdSync(lastClosed, context, scope, prefs, isLoading, errorMsg, members, showMemberPicker,
                                            briefing, selectedSlot, checkFirst, checkLast, coffeeMini, subTab, wbChecklist, wbProfile,
                                            wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing)
                                    }
                                }) { Text("In ZEFEB übernehmen") }
                            }
                        }
                    }
                    item { SectionTitle("Aufgaben") }
                    // Keys carry a prefix so a task and a request with the same id still get
                    // distinct keys in this one LazyColumn.
                    items(b.tasks, key = { "task-${it.id}" }) { task ->
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The new checked value is ignored: a BriefingScreenToggleAction
                                // is built and invoked at once, and the box shows task.completed
                                // until a reload changes it.
                                Checkbox(checked = task.completed, onCheckedChange = {
                                    BriefingScreenToggleAction(scope, task, prefs, isLoading, errorMsg, members, showMemberPicker,
                                        briefing, selectedSlot, checkFirst, checkLast, coffeeMini, subTab, wbChecklist, wbProfile,
                                        wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing, context)()
                                })
                                Column(Modifier.weight(1f)) {
                                    // Title and description follow the screen's language code.
                                    Text(task.localizedTitle(lang), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                    task.localizedDescription(lang)?.let { Text(it, fontSize = 12.sp, color = TextSecondary) }
                                    // The completion line appears only when a completer code is
                                    // present.
                                    task.completedByCode?.let { Text("✓ $it ${task.completedAt ?: ""}", fontSize = 11.sp, color = AccentGreen) }
                                }
                            }
                        }
                    }
                    item { SectionTitle("Anfragen") }
                    items(b.requests, key = { "req-${it.id}" }) { req ->
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            // The returned lambda is invoked with this, the card's ColumnScope, so
                            // its content lays out as the card's column; typed drafts live in
                            // answerDrafts.
                            BriefingRequestCardContent(req, answerDrafts, scope, prefs, isLoading, errorMsg, members,
                                showMemberPicker, briefing, selectedSlot, checkFirst, checkLast, coffeeMini, subTab, wbChecklist,
                                wbProfile, wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing)(this)
                        }
                    }
                    item {
                        SectionCard("Neue Anfrage") {
                            ChipRow(REQUEST_KINDS, reqKind)
                            ChipRow(REQUEST_PRIORITIES, reqPriority)
                            OutlinedTextField(reqTitle.value, { reqTitle.value = it }, label = { Text("Titel") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(reqDetails.value, { reqDetails.value = it }, label = { Text("Details") }, modifier = Modifier.fillMaxWidth())
                            // briefingCreateRequest refuses a blank title with a toast before
                            // anything is sent.
                            Button(onClick = {
                                scope.launch { briefingCreateRequest(context, prefs, reqKind.value, reqPriority.value, reqTitle, reqDetails, reload) }
                            }) { Text("Anfrage senden") }
                        }
                    }
                    item {
                        SectionCard("Vor Ort") {
                            // One line per check-in on site, with short code, slot and start time.
                            if (b.activeOnSite.isEmpty()) Text("Niemand eingecheckt.", fontSize = 12.sp, color = TextSecondary)
                            b.activeOnSite.forEach {
                                Text("${it.memberName} (${it.memberShortCode}) · ${it.timeSlot} · seit ${it.checkedInAt}", fontSize = 13.sp)
                            }
                        }
                    }
                    // Each handover shows notes and open issues only when present.
                    if (b.recentHandovers.isNotEmpty()) item {
                        SectionCard("Letzte Übergaben") {
                            b.recentHandovers.forEach { h ->
                                Text("${h.memberName} · ${h.date} ${h.timeSlot}", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                h.handoverNotes?.let { Text(it, fontSize = 12.sp) }
                                h.openIssues?.let { Text("Offen: $it", fontSize = 12.sp, color = LorriZaRed) }
                            }
                        }
                    }
                    if (b.eventsToday.isNotEmpty() || b.lockPeriodsToday.isNotEmpty()) item {
                        SectionCard("Heute los") {
                            // trim drops the leading space when an event has no start time, so
                            // such an event shows only its summary.
                            b.eventsToday.forEach { Text("${it.startTime ?: ""} ${it.summary}".trim(), fontSize = 13.sp) }
                            b.lockPeriodsToday.forEach { Text("Gesperrt: ${it.title}", fontSize = 13.sp, color = LorriZaRed) }
                        }
                    }
                    // Appears only once a coffee status has loaded; a failed fetch keeps the
                    // previous value.
                    coffeeMini.value?.let { c ->
                        item {
                            Text(
                                "☕ Kaffeemaschine: ${c.config.effectiveStatus} · ${c.openFaults.size} offene Störungen · " +
                                    "Wochenpflege: ${c.weeklyInterval.status}",
                                fontSize = 12.sp, color = TextSecondary
                            )
                        }
                    }
                }

                // Unlike Today, this tab works without a briefing: a null b gives an empty list.
                // Entries whose status isn't "open" are hidden.
                BriefingSubTab.SHOPPING -> {
                    val open = b?.shoppingList.orEmpty().filter { it.status == "open" }
                    if (open.isEmpty()) item { Text("Nichts auf der Einkaufsliste.", color = TextSecondary) }
                    items(open, key = { "shop-${it.id}" }) { item ->
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            // Gets the entry together with the same holders reloadAll takes.
                            ShoppingItemCard(scope, item, prefs, isLoading, errorMsg, members, showMemberPicker, briefing,
                                selectedSlot, checkFirst, checkLast, coffeeMini, subTab, wbChecklist, wbProfile, wbAvailMode,
                                wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing)
                        }
                    }
                    item {
                        SectionCard("Artikel hinzufügen") {
                            OutlinedTextField(shopName.value, { shopName.value = it }, label = { Text("Artikel") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            ChipRow(SHOP_CATEGORIES, shopCategory)
                            // briefingAddShopItem clears only the name on success; the chosen
                            // category stays for the next entry.
                            Button(onClick = {
                                scope.launch { briefingAddShopItem(context, prefs, shopName, shopCategory.value, reload) }
                            }) { Text("Hinzufügen") }
                        }
                    }
                }

                // Also reachable without a briefing; the list is then empty.
                BriefingSubTab.CONTACTS -> {
                    items(b?.emergencyContacts.orEmpty()) { c ->
                        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = LorriZaCream)) {
                            Column(Modifier.padding(10.dp)) {
                                // The Polish role is used only in Polish mode and when it isn't
                                // blank; otherwise the German role is shown.
                                Text(if (isPL && c.rolePl.isNotBlank()) c.rolePl else c.roleDe, fontWeight = FontWeight.Bold)
                                EmergencyContactPhone(c)
                                if (c.note.isNotBlank()) Text(c.note, fontSize = 12.sp, color = TextSecondary)
                            }
                        }
                    }
                }

                // Independent of the briefing: filled from the wellbeing fetches in reloadAll.
                BriefingSubTab.WELLBEING -> {
                    item {
                        SectionCard("Mein Erreichbarkeits-Profil") {
                            ChipRow(AVAILABILITY_MODES, wbAvailMode)
                            // The hours text is only hidden, not cleared, when another mode is
                            // chosen.
                            if (wbAvailMode.value == "custom_hours") {
                                OutlinedTextField(wbCustomHours.value, { wbCustomHours.value = it }, label = { Text("Eigene Zeiten") }, modifier = Modifier.fillMaxWidth())
                            }
                            ChipRow(CHANNELS, wbChannel)
                            OutlinedTextField(wbBoundaryNote.value, { wbBoundaryNote.value = it }, label = { Text("Meine Grenze") }, modifier = Modifier.fillMaxWidth())
                            (WB_CHECKLIST.map { it.first } + wbChecklist.keys).distinct().forEach { key ->
                                val label = WB_CHECKLIST.firstOrNull { it.first == key }?.second ?: key
                                // A key absent from the map counts as unticked; ticking adds it.
                                LabeledCheckbox(label, wbChecklist[key] == true) { wbChecklist[key] = it }
                            }
                            // saveWellbeingProfile gets the form holders plus the holders a reload
                            // writes.
                            Button(onClick = {
                                scope.launch {
                                    saveWellbeingProfile(wbChecklist, prefs, wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote,
                                        context, scope, isLoading, errorMsg, members, showMemberPicker, briefing, selectedSlot,
                                        checkFirst, checkLast, coffeeMini, subTab, wbProfile, teamWellbeing)
                                }
                            }) { Text("Profil speichern") }
                        }
                    }
                    item { SectionTitle("Team") }
                    // Keyed by member id with a prefix, as with tasks and requests.
                    items(teamWellbeing.value, key = { "wb-${it.memberId}" }) { m ->
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(10.dp)) {
                                Text(
                                    "${m.name} (${m.shortCode}) · ${m.sphere}${if (m.checkedInNow) " · vor Ort" else ""}",
                                    fontWeight = FontWeight.Bold, fontSize = 13.sp
                                )
                                val mode = AVAILABILITY_MODES.firstOrNull { it.first == m.availabilityMode }?.second ?: m.availabilityMode
                                val channel = CHANNELS.firstOrNull { it.first == m.preferredChannel }?.second ?: m.preferredChannel
                                // For mode custom_hours with hours "9-12" and channel email this
                                // reads "Eigene Zeiten (9-12) · E-Mail"; without hours text the
                                // brackets are left out.
                                Text("$mode${m.customHoursText?.let { " ($it)" } ?: ""} · $channel", fontSize = 12.sp)
                                m.boundaryNote?.let { Text(it, fontSize = 12.sp, color = TextSecondary) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Outlined card with a bold title and its content in a padded column spaced 6 dp.
 */
@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionTitle(title)
            content()
        }
    }
}

/**
 * Only the box toggles; the label text has no click handler.
 */
@Composable
private fun LabeledCheckbox(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, fontSize = 13.sp)
    }
}

/**
 * Same layout as LabeledCheckbox with a Switch, 8 dp apart.
 */
@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Switch(checked = checked, onCheckedChange = onChange)
        Text(label, fontSize = 13.sp)
    }
}

/**
 * Single choice: a click stores the chip's code in selected, and clicking the selected chip again
 * leaves it set, so the row never goes empty.
 */
@Composable
private fun ChipRow(options: List<Pair<String, String>>, selected: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (code, label) ->
            FilterChip(selected = selected.value == code, onClick = { selected.value = code }, label = { Text(label) })
        }
    }
}

/**
 * Starts one coroutine on scope that raises isLoading and clears the error, then runs the fetches
 * as children of coroutineScope, which returns only after all of them end, so isLoading drops
 * after the slowest. The member id and code are read once at the start and used for the four
 * member fetches. Every success writes its holder; every failure writes errorMsg, so with several
 * failures the one finishing last is shown.
 */
internal fun reloadAll(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    prefs: TeamPreferences,
    members: MutableState<List<TeamMember>>,
    showMemberPicker: MutableState<Boolean>,
    briefing: MutableState<BriefingTodayData?>,
    selectedSlot: MutableState<String>,
    checkFirst: MutableState<Boolean>,
    checkLast: MutableState<Boolean>,
    coffeeMini: MutableState<CoffeeStatusData?>,
    subTab: MutableState<BriefingSubTab>,
    wbChecklist: SnapshotStateMap<String, Boolean>,
    wbProfile: MutableState<WellbeingProfileData?>,
    wbAvailMode: MutableState<String>,
    wbCustomHours: MutableState<String>,
    wbChannel: MutableState<String>,
    wbBoundaryNote: MutableState<String>,
    teamWellbeing: MutableState<List<TeamWellbeingMember>>
) {
    scope.launch {
        isLoading.value = true
        errorMsg.value = null
        // Read before the fetches start; a member picked during this load is used only by the next
        // reload.
        val id = prefs.memberId
        val code = prefs.memberCode
        coroutineScope {
            launch {
                ApiClient.fetchMembers().onSuccess { members.value = it }.onFailure { errorMsg.value = it.message }
                // Checks prefs again instead of id, after the member list arrived, whether or not
                // that fetch succeeded.
                showMemberPicker.value = prefs.memberId == null
            }
            // Everything below belongs to a member; without one only the picker is offered.
            if (id == null) return@coroutineScope
            launch {
                BriefingCoffeeApiClient.fetchTodayBriefing(id, code).onSuccess { b ->
                    briefing.value = b
                    // Overwrites the user's slot and first/last choices with the portal's
                    // inference on every reload.
                    selectedSlot.value = b.inferredSlot
                    checkFirst.value = b.inferredFirstShift
                    checkLast.value = b.inferredLastShift
                }.onFailure { errorMsg.value = it.message }
            }
            launch {
                BriefingCoffeeApiClient.fetchCoffeeStatus(id, code).onSuccess { coffeeMini.value = it }
                    .onFailure { errorMsg.value = it.message }
            }
            launch {
                BriefingCoffeeApiClient.fetchMyWellbeing(id, code).onSuccess { p ->
                    wbProfile.value = p
                    wbAvailMode.value = p.availabilityMode
                    wbCustomHours.value = p.customHoursText ?: ""
                    wbChannel.value = p.preferredChannel
                    wbBoundaryNote.value = p.boundaryNote ?: ""
                    // Clearing before putAll makes keys missing from the new progress disappear
                    // instead of lingering as ticked.
                    wbChecklist.clear()
                    wbChecklist.putAll(p.checklistProgress)
                }.onFailure { errorMsg.value = it.message }
            }
            launch {
                BriefingCoffeeApiClient.fetchTeamWellbeing(id, code).onSuccess { teamWellbeing.value = it }
                    .onFailure { errorMsg.value = it.message }
            }
        }
        isLoading.value = false
    }
}

/** Refuses an empty title before anything is sent; the form is cleared only after the portal took it. */
internal suspend fun briefingCreateRequest(
    context: Any?, prefs: TeamPreferences, kind: String, priority: String,
    title: MutableState<String>, details: MutableState<String>, reload: () -> Unit
): Result<Boolean> {
    // Checks the raw text, so a title of only spaces counts as blank.
    if (title.value.isBlank()) {
        Toast.makeText(context, "Bitte einen Titel eingeben.", Toast.LENGTH_SHORT).show()
        // Fails with the same message the toast shows, without calling the portal.
        return Result.failure(IllegalArgumentException("Bitte einen Titel eingeben."))
    }
    // The title goes out trimmed, and blank details become null rather than an empty string.
    val result = BriefingCoffeeApiClient.createBriefingRequest(
        kind = kind, priority = priority, title = title.value.trim(), details = details.value.ifBlank { null },
        memberId = prefs.memberId, memberCode = prefs.memberCode
    )
    // Fields are cleared and the screen reloaded only on success; a failure keeps the input.
    result.onSuccess {
        Toast.makeText(context, "Anfrage gesendet.", Toast.LENGTH_SHORT).show()
        title.value = ""
        details.value = ""
        reload()
    }.onFailure { Toast.makeText(context, "Fehler: ${it.message}", Toast.LENGTH_LONG).show() }
    return result
}

/**
 * Sends the trimmed name, the category code and the stored member. On success only the name is
 * cleared and everything reloads; a failure shows a long toast and keeps the text.
 */
internal suspend fun briefingAddShopItem(
    context: Any?, prefs: TeamPreferences, name: MutableState<String>, category: String, reload: () -> Unit
): Result<Boolean> {
    val result = BriefingCoffeeApiClient.addShoppingItem(name.value.trim(), category, prefs.memberId, prefs.memberCode)
    result.onSuccess {
        name.value = ""
        reload()
    }.onFailure { Toast.makeText(context, "Fehler: ${it.message}", Toast.LENGTH_LONG).show() }
    return result
}

/**
 * Sends the check-in's id with the stored member, both texts and the acknowledgement flag. The
 * success value is the text of the toast; the three fields are then reset and the screen reloads.
 * A failure keeps the input.
 */
internal suspend fun briefingCheckOut(
    context: Any?, prefs: TeamPreferences, myActive: ShiftCheckinRecord,
    handoverNotes: MutableState<String>, openIssues: MutableState<String>, wellbeingAck: MutableState<Boolean>,
    reload: () -> Unit
): Result<String> {
    val result = BriefingCoffeeApiClient.checkOut(
        myActive.id, prefs.memberId, prefs.memberCode, handoverNotes.value, openIssues.value, wellbeingAck.value
    )
    result.onSuccess {
        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
        handoverNotes.value = ""
        openIssues.value = ""
        wellbeingAck.value = false
        reload()
    }.onFailure { Toast.makeText(context, "Check-out Fehler: ${it.message}", Toast.LENGTH_LONG).show() }
    return result
}

/** Minutes between the first hh:mm of check-in and check-out; null while the check-in is open. */
internal fun checkinGrossMinutes(rec: ShiftCheckinRecord): Int? {
    val time = Regex("(\\d{1,2}):(\\d{2})")
    val start = time.find(rec.checkedInAt) ?: return null
    val end = time.find(rec.checkedOutAt ?: return null) ?: return null
    // Hours may have one or two digits, so "8:05" also gives 485.
    fun minutes(m: MatchResult) = m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
    return minutes(end) - minutes(start)
}

/**
 * A block that scope.launch accepts, since it implements suspend (CoroutineScope) -> Unit. It
 * toggles the shopping entry by id for the stored member; on success reloadAll starts a fresh
 * coroutine on the captured scope rather than on the receiver passed to invoke, and a failure only
 * writes errorMsg, with no toast.
 */
internal class BriefingLoadBlock(
    private val shop: ShoppingItem,
    private val prefs: TeamPreferences,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val members: MutableState<List<TeamMember>>,
    private val showMemberPicker: MutableState<Boolean>,
    private val briefing: MutableState<BriefingTodayData?>,
    private val selectedSlot: MutableState<String>,
    private val checkFirst: MutableState<Boolean>,
    private val checkLast: MutableState<Boolean>,
    private val coffeeMini: MutableState<CoffeeStatusData?>,
    private val subTab: MutableState<BriefingSubTab>,
    private val wbChecklist: SnapshotStateMap<String, Boolean>,
    private val wbProfile: MutableState<WellbeingProfileData?>,
    private val wbAvailMode: MutableState<String>,
    private val wbCustomHours: MutableState<String>,
    private val wbChannel: MutableState<String>,
    private val wbBoundaryNote: MutableState<String>,
    private val teamWellbeing: MutableState<List<TeamWellbeingMember>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        BriefingCoffeeApiClient.toggleShoppingItem(shop.id, prefs.memberId, prefs.memberCode).onSuccess {
            reloadAll(scope, isLoading, errorMsg, prefs, members, showMemberPicker, briefing, selectedSlot, checkFirst,
                checkLast, coffeeMini, subTab, wbChecklist, wbProfile, wbAvailMode, wbCustomHours, wbChannel,
                wbBoundaryNote, teamWellbeing)
        }.onFailure { errorMsg.value = it.message }
    }
}

/**
 * Shows the answer, empty when none is set, and the answerer line only when a name is present.
 */
@Composable
internal fun AnswerSurfaceContent(req: BriefingRequestItem) {
    Column(Modifier.padding(8.dp)) {
        Text(req.answerText ?: "", fontSize = 12.sp)
        req.answeredByName?.let { Text("– $it", fontSize = 11.sp, color = TextSecondary) }
    }
}

/**
 * Text-field change handler as a function object: each edit replaces the draft stored under the
 * request's id, so a draft follows its request across reloads.
 */
internal class DraftChangeHandler(
    private val answerDrafts: SnapshotStateMap<Int, String>,
    private val req: BriefingRequestItem
) : (String) -> Unit {
    override fun invoke(text: String) {
        answerDrafts[req.id] = text
    }
}

/**
 * Questions prompt for an answer; any other kind asks for an optional note.
 */
@Composable
internal fun DraftPlaceholder(req: BriefingRequestItem) {
    Text(if (req.kind == "question") "Deine Antwort…" else "Notiz (optional)", fontSize = 12.sp)
}

@Composable
internal fun BriefingQuestionButtonLabel() {
    Text("Antworten", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun BriefingSubmitButtonLabel() {
    Text("Erledigt", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
