/*
 * Prepares a volunteer's shift: choosing the active member, listing today's shifts and events, and
 * either opening a new cash session with an opening float or taking over one another volunteer
 * left open. ShiftStartScreen holds every piece of state as remembered MutableStates and hands
 * them to top-level helpers, which launch coroutines in the screen's scope and write the states
 * back. reloadData runs on entry and on "Aktualisieren", filling the roster, member list,
 * suggested float and the portal's open session. openCashSession writes the active session and
 * cashActive into TeamPreferences, the values LibraryScreen's fee booking reads, and
 * onShiftStarted is called only after a session id comes back.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.CashSession
import org.lorriza.team.data.EventItem
import org.lorriza.team.data.EventSlotItem
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.notifications.ShiftReminderManager
import org.lorriza.team.ui.LocalContext
import org.lorriza.team.ui.Toast
import org.lorriza.team.ui.theme.AccentAmber
import org.lorriza.team.ui.theme.LightBackground
import org.lorriza.team.ui.theme.LorriZaCream
import org.lorriza.team.ui.theme.LorriZaDarkRed
import org.lorriza.team.ui.theme.LorriZaRed
import org.lorriza.team.ui.theme.TextPrimary
import org.lorriza.team.ui.theme.TextSecondary
import org.lorriza.team.ui.theme.parseHexColor

/** Schichtstart: the active member, today's shifts and events, opening or taking over the cash session. */
@Composable
fun ShiftStartScreen(onShiftStarted: () -> Unit) {
    val prefs = TeamPreferences.instance
    val dbHelper = TeamDatabaseHelper.instance
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Filled from the portal, or from the shift cache when it is unreachable.
    val todayShifts = remember { mutableStateOf<List<ShiftItem>>(emptyList()) }
    val todayEvents = remember { mutableStateOf<List<EventItem>>(emptyList()) }
    val allMembers = remember { mutableStateOf<List<TeamMember>>(emptyList()) }
    val showMemberPicker = remember { mutableStateOf(false) }
    // Set around every portal round trip; it shows the progress bar and disables the confirm
    // buttons of both dialogs.
    val isLoading = remember { mutableStateOf(false) }
    val selectedShift = remember { mutableStateOf<ShiftItem?>(null) }
    val showCashDialog = remember { mutableStateOf(false) }
    val showHandoverDialog = remember { mutableStateOf(false) }
    val handoverNoteInput = remember { mutableStateOf("") }
    // Starts at 5000 cents shown as "50,00" and is replaced, together with the input, once
    // reloadData has the latest float.
    val suggestedFloatCents = remember { mutableStateOf(5000) }
    val openingFloatInput = remember { mutableStateOf(formatEuro(5000)) }
    // The session the portal reports as open, or null; a failed fetch leaves the last value in
    // place.
    val serverActiveSession = remember { mutableStateOf<CashSession?>(null) }

    // Starts the first load once per entry into composition; reloadData returns at once and works
    // inside its own coroutine.
    LaunchedEffect(Unit) {
        reloadData(coroutineScope, isLoading, dbHelper, todayShifts, todayEvents, prefs, allMembers,
            showMemberPicker, suggestedFloatCents, openingFloatInput, serverActiveSession)
    }

    // SetActiveMember writes only prefs; reading the picker flag here recomposes this body when the
    // picker closes, so the member is read afresh.
    val pickerOpen = showMemberPicker.value
    // Read straight from prefs, not from a state, so it refreshes only when something else
    // recomposes this body.
    val myName = prefs.memberName
    // Case-insensitive, so a session opened as "anna" counts as one's own for "Anna" and shows no
    // handover card; with no member chosen, any open session counts as someone else's.
    val otherSession = serverActiveSession.value?.takeIf { !it.volunteerName.equals(myName, ignoreCase = true) }

    Column(Modifier.fillMaxSize().background(LightBackground)) {
        // Drawn above the list, so it shows while reloadData, slot claiming, opening or handover
        // are in progress.
        if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = LorriZaRed)
        // Keyed on the member so the cards re-read prefs.memberName for "mine" after a change.
        key(myName) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    ActiveMemberCard(prefs, myName, showMemberPicker) {
                        reloadData(coroutineScope, isLoading, dbHelper, todayShifts, todayEvents, prefs, allMembers,
                            showMemberPicker, suggestedFloatCents, openingFloatInput, serverActiveSession)
                    }
                }
                // The handover card is offered only when another volunteer's session is open on
                // the portal.
                if (otherSession != null) {
                    item {
                        HandoverCard(otherSession) {
                            // Without an active member the picker opens first, because the
                            // handover dialog needs a name to hand the session to.
                            if (myName == null) showMemberPicker.value = true else showHandoverDialog.value = true
                        }
                    }
                }
                item { SectionTitle("Heutige Schichten") }
                if (todayShifts.value.isEmpty()) {
                    item { EmptyHint("Heute sind keine Schichten eingetragen.") }
                }
                // Id and slot id together form the key, because shifts built from event slots can
                // share id 0 and only differ by slot.
                items(todayShifts.value, key = { "shift-${it.id}-${it.slotId}" }) { shift ->
                    val isMine = myName != null && shift.memberName.contains(myName, ignoreCase = true)
                    Card(
                        onClick = remember(shift) { ShiftSelectFromList(shift, selectedShift, showCashDialog) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = if (isMine) LorriZaCream else Color.White)
                    ) {
                        ShiftStartScreenCardContent(isMine, shift, parseHexColor(shift.memberColor), selectedShift, showCashDialog)
                    }
                }
                item { SectionTitle("Heutige Events") }
                if (todayEvents.value.isEmpty()) {
                    item { EmptyHint("Heute sind keine Events geplant.") }
                }
                // Events are keyed by id alone, so event ids must be unique within today's list.
                items(todayEvents.value, key = { "event-${it.id}" }) { event ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        ShiftStartScreenCardContent(event, prefs, context, coroutineScope, dbHelper, todayShifts,
                            selectedShift, showCashDialog, showMemberPicker, allMembers, isLoading, todayEvents)
                    }
                }
            }
        }
    }

    // Uses the flag read earlier in this body rather than reading the state again.
    if (pickerOpen) {
        MemberPickerDialog(prefs, context, allMembers.value, showMemberPicker)
    }

    // Copied to a local so the null check holds inside the dialog lambdas; the dialog needs both a
    // selected shift and the flag.
    val shift = selectedShift.value
    if (showCashDialog.value && shift != null) {
        CashDialog(shift, suggestedFloatCents.value, openingFloatInput, isLoading.value,
            onDismiss = { showCashDialog.value = false }) {
            coroutineScope.launch {
                isLoading.value = true
                // openCashSession returns null when the float cannot be parsed, so the dialog
                // stays open for correction; an id, from the portal or the local database, closes
                // it and moves on.
                val sessionId = openCashSession(shift, openingFloatInput.value, prefs, dbHelper, context)
                isLoading.value = false
                if (sessionId != null) {
                    showCashDialog.value = false
                    onShiftStarted()
                }
            }
        }
    }

    // myName is checked again here because the member can change while the dialog flag is still
    // set.
    if (showHandoverDialog.value && otherSession != null && myName != null) {
        AlertDialog(
            onDismissRequest = { showHandoverDialog.value = false },
            title = { Text("Kasse übernehmen") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Die offene Kasse von ${otherSession.volunteerName} geht auf $myName über. " +
                        "Anfangsbestand ${euro(otherSession.openingFloatCents)}.")
                    OutlinedTextField(
                        value = handoverNoteInput.value,
                        onValueChange = { handoverNoteInput.value = it },
                        label = { Text("Übergabenotiz (optional)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = !isLoading.value,
                    onClick = {
                        coroutineScope.launch {
                            // Hands over the whole screen state and the reload inputs, so
                            // transferShiftSession can refresh the screen after the takeover.
                            transferShiftSession(otherSession, myName, isLoading, handoverNoteInput, dbHelper, prefs,
                                context, onShiftStarted, showHandoverDialog, coroutineScope, todayShifts, todayEvents,
                                allMembers, showMemberPicker, suggestedFloatCents, openingFloatInput, serverActiveSession)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = LorriZaRed)
                ) { Text("Übernehmen") }
            },
            dismissButton = { TextButton(onClick = { showHandoverDialog.value = false }) { Text("Abbrechen") } }
        )
    }
}

/**
 * Shows who is active, with buttons to reload everything and to open the member picker.
 */
@Composable
private fun ActiveMemberCard(
    prefs: TeamPreferences,
    myName: String?,
    showMemberPicker: MutableState<Boolean>,
    onReload: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val color = parseHexColor(prefs.memberColor)
            Box(Modifier.size(42.dp).clip(CircleShape).background(color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                // Initials are the first two characters of the member code, else of the name,
                // upper-cased; code "xy" shows "XY", and "?" appears when neither is set.
                Text((prefs.memberCode ?: myName ?: "?").take(2).uppercase(), color = color, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text("Aktives Mitglied", fontSize = 12.sp, color = TextSecondary)
                Text(myName ?: "Kein Mitglied gewählt", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                // The sphere line appears only once a member is chosen.
                if (myName != null) Text(prefs.memberSphere, fontSize = 12.sp, color = TextSecondary)
            }
            // onReload reruns reloadData, which also reopens the picker when no member id is
            // stored.
            OutlinedButton(onClick = onReload) { Text("Aktualisieren") }
            Button(
                onClick = { showMemberPicker.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = LorriZaRed)
            ) { Text(if (myName == null) "Mitglied wählen" else "Wechseln") }
        }
    }
}

/**
 * Offers to take over another volunteer's open session; the caller decides whether that opens the
 * picker or the handover dialog.
 */
@Composable
private fun HandoverCard(session: CashSession, onTakeOver: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFBEB))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(Modifier.weight(1f)) {
                Text("Offene Kasse von ${session.volunteerName}", fontWeight = FontWeight.Bold, color = Color(0xFF92400E))
                Text(
                    "Seit ${session.startTime ?: "--:--"} • Anfangsbestand ${euro(session.openingFloatCents)}",
                    fontSize = 13.sp, color = TextSecondary
                )
            }
            Button(onClick = onTakeOver, colors = ButtonDefaults.buttonColors(containerColor = AccentAmber)) {
                Text("Kasse übernehmen")
            }
        }
    }
}

/**
 * Internal so that other screens can reuse the same heading style.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = LorriZaDarkRed, modifier = Modifier.padding(top = 6.dp))
}

@Composable
private fun EmptyHint(text: String) {
    Text(text, fontSize = 13.sp, color = TextSecondary)
}

/**
 * The member list comes from reloadData; it stays empty while fetchMembers has not succeeded,
 * which is when the retry message shows.
 */
@Composable
private fun MemberPickerDialog(
    prefs: TeamPreferences,
    context: Any?,
    members: List<TeamMember>,
    showMemberPicker: MutableState<Boolean>
) {
    AlertDialog(
        onDismissRequest = { showMemberPicker.value = false },
        title = { Text("Wer bist du?") },
        text = {
            if (members.isEmpty()) {
                Text("Keine Mitglieder geladen. Bitte später erneut versuchen.")
            } else {
                // The height cap keeps a long member list scrolling inside the dialog.
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(members, key = { it.id }) { member ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable(onClick = remember(member) { SetActiveMember(prefs, member, context, showMemberPicker) })
                                .padding(vertical = 10.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Box(Modifier.size(14.dp).clip(CircleShape).background(parseHexColor(member.color)))
                            Text(member.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Text(member.sphere, fontSize = 12.sp, color = TextSecondary)
                        }
                        HorizontalDivider(color = Color(0xFFF3F4F6))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { showMemberPicker.value = false }) { Text("Schließen") } }
    )
}

/**
 * Opens the cash session for the chosen shift with the typed opening float; confirming hands
 * control back to the caller's coroutine.
 */
@Composable
private fun CashDialog(
    shift: ShiftItem,
    suggestedFloatCents: Int,
    openingFloatInput: MutableState<String>,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Recomputed on every keystroke: "50" and "50,00" pass, while blank text or "50 €" marks the
    // field red. The confirm button is not disabled by this; openCashSession checks the input
    // again.
    val invalid = parseEuroCents(openingFloatInput.value) == null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Kasse öffnen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Missing shift times show "--:--".
                Text("${shift.startTime ?: "--:--"} – ${shift.endTime ?: "--:--"} Uhr", fontWeight = FontWeight.Bold, color = LorriZaRed)
                if (!shift.eventTitle.isNullOrEmpty()) ShiftEventTitle(shift).Content()
                Text("${shift.memberName} • ${shift.location}", fontSize = 13.sp, color = TextSecondary)
                OutlinedTextField(
                    value = openingFloatInput.value,
                    onValueChange = { openingFloatInput.value = it },
                    label = { Text("Anfangsbestand (€)") },
                    singleLine = true,
                    isError = invalid,
                    supportingText = {
                        Text(if (invalid) "Bitte einen Betrag in Euro eingeben, z. B. 50,00"
                        else "Vorschlag: ${euro(suggestedFloatCents)}")
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = LorriZaRed)
            ) { Text("Kasse öffnen") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } }
    )
}

/** Euro amount as the field shows it: 5000 → "50,00". */
internal fun formatEuro(cents: Int): String = "%d,%02d".format(cents / 100, cents % 100)

/**
 * Opens the cash session for shift with the typed opening float. Returns the session id, or null
 * when the float is refused. The portal's id is kept locally; without the portal the local
 * database gives the id.
 */
internal suspend fun openCashSession(
    shift: ShiftItem,
    openingFloatInput: String,
    prefs: TeamPreferences,
    dbHelper: TeamDatabaseHelper,
    context: Any?
): Long? {
    // parseEuroCents (LibraryScreen.kt) reads "50", "50,00" and "50.00".
    val floatCents = parseEuroCents(openingFloatInput)
    // The refusal comes before any portal call, so a bad float opens nothing locally or remotely.
    if (floatCents == null) {
        Toast.makeText(context, "Ungültiger Anfangsbestand: bitte einen Betrag in Euro eingeben, z. B. 50,00", Toast.LENGTH_LONG).show()
        return null
    }
    // The active member opens the session; a shift's own member name is used only when none is
    // chosen.
    val name = prefs.memberName ?: shift.memberName
    // Id 0 marks a shift built from an event slot that the portal does not know as a shift.
    val shiftId = shift.id.takeIf { it != 0 }
    // A shift without a date is opened for today, in ISO form such as 2024-05-01.
    val date = shift.date.ifEmpty { LocalDate.now().toString() }
    // The start time is the moment of opening, for example "14:05", not the planned shift start.
    val startTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    // Portal first, with its id mirrored into the local database; when the portal fails, the local
    // database opens the session and supplies the id.
    val sessionId = ApiClient.startCashSession(shiftId, name, date, startTime, floatCents).fold(
        onSuccess = { id ->
            dbHelper.syncServerCashSession(CashSession(id = id, shiftId = shiftId, volunteerName = name, date = date,
                startTime = startTime, endTime = null, openingFloatCents = floatCents))
            id
        },
        onFailure = { e ->
            Toast.makeText(context, "Portal nicht erreichbar, Kasse nur lokal geöffnet: ${e.message}", Toast.LENGTH_LONG).show()
            dbHelper.startCashSession(shiftId, name, date, startTime, floatCents)
        }
    )
    // Prefs are written on both paths, so a session opened only locally still counts as open for
    // fee booking.
    prefs.activeShiftId = shiftId
    // The planned shift start wins; the opening time fills in when the shift has none.
    prefs.activeShiftStartTime = shift.startTime ?: startTime
    prefs.activeShiftEndTime = shift.endTime
    prefs.activeSessionId = sessionId
    prefs.openingFloatCents = floatCents
    // cashActive is set together with activeSessionId; fee booking needs both.
    prefs.cashActive = true
    // The reminder is tied to the shift's planned end time.
    ShiftReminderManager.scheduleReminder15MinBefore(context, shift.endTime)
    Toast.makeText(context, "Kasse geöffnet mit ${euro(floatCents)}", Toast.LENGTH_SHORT).show()
    return sessionId
}

/** Today's shifts and events from the portal, cached; only the shifts come from the cache offline. */
private suspend fun loadRoster(
    dbHelper: TeamDatabaseHelper,
    todayShifts: MutableState<List<ShiftItem>>,
    todayEvents: MutableState<List<EventItem>>
) {
    // Only the shifts are cached; offline, the events list keeps whatever it last showed.
    ApiClient.fetchTodayRoster().onSuccess { roster ->
        todayShifts.value = roster.shifts
        todayEvents.value = roster.events
        dbHelper.saveShifts(roster.shifts)
    }.onFailure { e ->
        todayShifts.value = dbHelper.getTodayCachedShifts()
        // reloadData gets no context from its callers; the desktop Toast needs none.
        Toast.makeText(null, "Offline: Schichten aus dem Zwischenspeicher (${e.message})", Toast.LENGTH_LONG).show()
    }
}

/**
 * Refreshes every part of the screen in a fixed order: roster, members, the picker check, the
 * suggested float, then the portal's open session. Each step keeps the old value when its portal
 * call fails, except the float, which falls back to the local database.
 */
internal fun reloadData(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    dbHelper: TeamDatabaseHelper,
    todayShifts: MutableState<List<ShiftItem>>,
    todayEvents: MutableState<List<EventItem>>,
    prefs: TeamPreferences,
    allMembers: MutableState<List<TeamMember>>,
    showMemberPicker: MutableState<Boolean>,
    suggestedFloatCents: MutableState<Int>,
    openingFloatInput: MutableState<String>,
    serverActiveSession: MutableState<CashSession?>
) {
    coroutineScope.launch {
        isLoading.value = true
        loadRoster(dbHelper, todayShifts, todayEvents)
        // A failed member fetch leaves the previous list, which can be empty on first load.
        ApiClient.fetchMembers().onSuccess { allMembers.value = it }
        // Checked after the members load, so the picker opens with its list already filled.
        if (prefs.memberId == null) showMemberPicker.value = true
        // Offline, the float suggested is the one from the last closed local session, and the
        // input is overwritten with it.
        val floatCents = ApiClient.fetchLatestFloat().getOrElse { dbHelper.getLatestClosedFloat() }
        suggestedFloatCents.value = floatCents
        openingFloatInput.value = formatEuro(floatCents)
        // A successful answer of null clears the handover card; a failed fetch leaves it
        // unchanged.
        ApiClient.fetchActiveCashSession().onSuccess { session ->
            serverActiveSession.value = session
            session?.let { dbHelper.syncServerCashSession(it) }
        }
        isLoading.value = false
    }
}

/**
 * Claims an event slot for the active member on the portal, reloads today's roster and then hands
 * the slot on to SlotShiftAction; it returns at once, doing the work in a coroutine.
 */
internal fun shiftStartScreenClaimSlotAndStart(
    prefs: TeamPreferences,
    context: Any?,
    coroutineScope: CoroutineScope,
    showMemberPicker: MutableState<Boolean>,
    allMembers: MutableState<List<TeamMember>>,
    isLoading: MutableState<Boolean>,
    dbHelper: TeamDatabaseHelper,
    todayShifts: MutableState<List<ShiftItem>>,
    todayEvents: MutableState<List<EventItem>>,
    selectedShift: MutableState<ShiftItem?>,
    showCashDialog: MutableState<Boolean>,
    slot: EventSlotItem,
    event: EventItem
) {
    val myName = prefs.memberName
    // Both the id and the name are required, since the portal call sends both; missing either
    // opens the picker instead.
    if (prefs.memberId == null || myName == null) {
        Toast.makeText(context, "Bitte zuerst ein Mitglied wählen", Toast.LENGTH_SHORT).show()
        showMemberPicker.value = true
        return
    }
    coroutineScope.launch {
        isLoading.value = true
        ApiClient.assignEventSlot(slot.id, myName, prefs.memberId).onSuccess {
            Toast.makeText(context, "Eingetragen: ${slot.roleName} – ${event.summary}", Toast.LENGTH_SHORT).show()
            loadRoster(dbHelper, todayShifts, todayEvents)
            // After the reload the slot's shift is found among today's shifts when the portal made one.
            SlotShiftAction(event, slot, prefs, todayShifts, selectedShift, showCashDialog).invoke()
        }.onFailure { e ->
            Toast.makeText(context, "Eintragen fehlgeschlagen: ${e.message}", Toast.LENGTH_LONG).show()
        }
        // Reset after either branch, so the progress bar ends whether the claim succeeds or fails.
        isLoading.value = false
    }
}

/**
 * A small bold "Meine Schicht" label.
 */
@Composable
internal fun ShiftStartScreenCashcountContent() {
    Text(
        "Meine Schicht",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF92400E),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
