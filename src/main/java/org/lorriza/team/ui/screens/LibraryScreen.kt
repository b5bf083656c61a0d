/*
 * Runs the library counter: searching the catalogue, lending and taking back books, and booking
 * library fees into the open cash session. Each action asks the portal through ApiClient first and
 * writes TeamDatabaseHelper after the portal succeeds; searches fall back to the local catalogue
 * when the portal fails. Fees need both an active session id and the cashActive flag in
 * TeamPreferences, which openCashSession sets. LibraryScreen keeps all inputs as remembered
 * states; a successful lend or return clears its inputs and reruns the search with the current
 * query, so the list shows the new lend status.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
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
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.lorriza.team.data.ApiClient
import org.lorriza.team.data.LibraryBook
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TransactionType
import org.lorriza.team.ui.LocalContext
import org.lorriza.team.ui.Toast
import org.lorriza.team.ui.theme.AccentGreen
import org.lorriza.team.ui.theme.LorriZaCream
import org.lorriza.team.ui.theme.LorriZaRed
import org.lorriza.team.ui.theme.TextSecondary

/** Reads a euro amount such as "2", "2,50" or "2.50" as cents; null when it is no such amount. */
internal fun parseEuroCents(input: String): Int? =
    input.trim().takeIf { it.matches(Regex("""\d{1,7}([.,]\d{1,2})?""")) }
        ?.replace(',', '.')?.toBigDecimal()?.movePointRight(2)?.toInt()

/** The portal's results, cached locally; the local catalogue when the portal fails. */
internal suspend fun searchLibrary(dbHelper: TeamDatabaseHelper, query: String): List<LibraryBook> =
    ApiClient.searchLibraryBooks(query).fold(
        onSuccess = { books -> dbHelper.saveBooks(books); books },
        onFailure = { if (query.isBlank()) dbHelper.getAllBooks() else dbHelper.searchBooks(query.trim()) }
    )

/** The open cash session's id; without one the user is told to start the shift first. */
private fun openSessionId(prefs: TeamPreferences, context: Any?): Long? =
    prefs.activeSessionId?.takeIf { prefs.cashActive } ?: run {
        // The stored id counts only while cashActive is set, so an id left over with cashActive
        // false also lands here; the message is shown here, so callers that get null just return.
        Toast.makeText(context, "Keine offene Kasse – bitte zuerst die Schicht starten.", Toast.LENGTH_LONG).show()
        null
    }

/** Books a library fee in the open cash session, on the portal and locally. */
internal suspend fun bookLibraryFee(
    dbHelper: TeamDatabaseHelper, prefs: TeamPreferences, context: Any?,
    name: String, feeCents: Int, purpose: String
): Boolean {
    // The result is true once a session is found and bookTransaction has been called; that call's
    // own outcome does not change the returned value.
    val sessionId = openSessionId(prefs, context) ?: return false
    bookTransaction(sessionId, TransactionType.LIBRARY_FEE, feeCents, purpose, name, null, dbHelper, context)
    return true
}

/** Lends a book on the portal, records the loan locally and books a fee above zero. */
internal suspend fun lendBook(
    dbHelper: TeamDatabaseHelper, prefs: TeamPreferences, context: Any?,
    book: LibraryBook, borrowerName: String, borrowerContact: String, feeInput: String
): Boolean {
    // Checks run in this order (name, fee, session), and the first failure shows its message and
    // stops before any portal call.
    if (borrowerName.isBlank()) {
        Toast.makeText(context, "Bitte den Namen der ausleihenden Person angeben.", Toast.LENGTH_LONG).show()
        return false
    }
    // A blank fee means a free loan (0 cents); any other text must parse, so "abc" gives null and
    // is refused, while "0" lends for free without needing a cash session.
    val feeCents = if (feeInput.isBlank()) 0 else parseEuroCents(feeInput)
    if (feeCents == null) {
        Toast.makeText(context, "Ungültige Gebühr: $feeInput", Toast.LENGTH_LONG).show()
        return false
    }
    // A fee needs an open cash session to be booked in, so the loan waits for one.
    if (feeCents > 0 && openSessionId(prefs, context) == null) return false
    // A blank contact is sent and stored as null rather than as an empty string.
    val contact = borrowerContact.trim().ifEmpty { null }
    // The portal returns the due date; the loan is written locally only after the portal accepts
    // it. Example: fee "2,50" gives 250 cents, the loan is stored, then 250 is booked as
    // "Ausleihe: <title>". The loan stays true even if that booking then finds no session.
    return ApiClient.borrowBook(book.isbn, book.title, borrowerName.trim(), contact, feeCents).fold(
        onSuccess = { dueDate ->
            dbHelper.borrowBook(book.isbn, book.title, borrowerName.trim(), contact, LocalDate.now().toString(), dueDate, feeCents)
            Toast.makeText(context, "„${book.title}“ verliehen bis $dueDate.", Toast.LENGTH_SHORT).show()
            if (feeCents > 0) bookLibraryFee(dbHelper, prefs, context, borrowerName.trim(), feeCents, "Ausleihe: ${book.title}")
            true
        },
        onFailure = {
            Toast.makeText(context, "Ausleihe fehlgeschlagen: ${it.message}", Toast.LENGTH_LONG).show()
            false
        }
    )
}

/**
 * Takes a book back on the portal first and marks it returned locally only when the portal
 * accepts; the ISBN is trimmed for both calls. true tells the caller to clear the field and reload
 * the list.
 */
internal suspend fun returnLibraryBook(dbHelper: TeamDatabaseHelper, context: Any?, isbn: String): Boolean =
    ApiClient.returnBook(isbn.trim()).fold(
        onSuccess = {
            dbHelper.returnBook(isbn.trim())
            Toast.makeText(context, "Buch $isbn zurückgenommen.", Toast.LENGTH_SHORT).show()
            true
        },
        onFailure = {
            Toast.makeText(context, "Rückgabe fehlgeschlagen: ${it.message}", Toast.LENGTH_LONG).show()
            false
        }
    )

/**
 * All state lives here rather than inside the tab branches, so a book picked in the catalogue
 * stays selected when the user switches to the counter tab.
 */
@Composable
fun LibraryScreen() {
    val prefs = TeamPreferences.instance
    val dbHelper = TeamDatabaseHelper.instance
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val subTab = remember { mutableStateOf(LibrarySubTab.CATALOG) }
    val query = remember { mutableStateOf("") }
    val books = remember { mutableStateOf<List<LibraryBook>>(emptyList()) }
    // Shared with BookList, which writes it on tap, and read by the counter tab for lending.
    val selectedBook = remember { mutableStateOf<LibraryBook?>(null) }
    val borrowerName = remember { mutableStateOf("") }
    val borrowerContact = remember { mutableStateOf("") }
    val feeInput = remember { mutableStateOf("") }
    val returnIsbn = remember { mutableStateOf("") }
    val feeName = remember { mutableStateOf("") }
    val feeAmount = remember { mutableStateOf("") }
    // Prefilled purpose; after a booking only the amount is cleared, so this value and the name
    // carry over to the next fee.
    val feePurpose = remember { mutableStateOf("Bibliotheksgebühr") }
    // Each search launches its own coroutine and overwrites books, so with two quick searches the
    // one that finishes last decides the list.
    val search: () -> Unit = { scope.launch { books.value = searchLibrary(dbHelper, query.value) } }

    // Runs once when the screen enters composition; the blank query lists the whole catalogue,
    // from getAllBooks when offline.
    LaunchedEffect(Unit) { books.value = searchLibrary(dbHelper, "") }

    Column(Modifier.fillMaxSize()) {
        // The selected index is the enum ordinal, so the tab order follows the declaration order
        // of LibrarySubTab.entries.
        TabRow(selectedTabIndex = subTab.value.ordinal) {
            LibrarySubTab.entries.forEach { tab ->
                Tab(selected = subTab.value == tab, onClick = { subTab.value = tab }, text = { Text(tab.title) })
            }
        }
        Column(Modifier.padding(16.dp).widthIn(max = 900.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (subTab.value) {
                LibrarySubTab.CATALOG -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(query.value, { query.value = it }, label = { Text("Titel, Autor oder ISBN") },
                            singleLine = true, modifier = Modifier.weight(1f))
                        Button(onClick = search) { Text("Suchen") }
                    }
                    // The state itself is passed, so tapping a card changes the selection without
                    // a callback.
                    BookList(books.value, selectedBook)
                }
                LibrarySubTab.COUNTER -> {
                    Text("Ausleihe", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(selectedBook.value?.let { "Gewählt: ${it.title} (${it.isbn})" } ?: "Bitte im Katalog ein Buch wählen.",
                        color = TextSecondary)
                    OutlinedTextField(borrowerName.value, { borrowerName.value = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(borrowerContact.value, { borrowerContact.value = it }, label = { Text("Kontakt (optional)") }, singleLine = true)
                    OutlinedTextField(feeInput.value, { feeInput.value = it }, label = { Text("Gebühr in €") }, singleLine = true)
                    // Disabled without a selection; the null check inside reads the state again at
                    // click time.
                    Button(enabled = selectedBook.value != null, onClick = {
                        val book = selectedBook.value ?: return@Button
                        scope.launch {
                            // Inputs are cleared only on success, so a refused loan keeps what was
                            // typed for correction.
                            if (lendBook(dbHelper, prefs, context, book, borrowerName.value, borrowerContact.value, feeInput.value)) {
                                selectedBook.value = null
                                borrowerName.value = ""
                                borrowerContact.value = ""
                                feeInput.value = ""
                                // Reloads with the query still in the catalogue field, so the list
                                // keeps its filter.
                                books.value = searchLibrary(dbHelper, query.value)
                            }
                        }
                    }) { Text("Ausleihen") }
                    Text("Rückgabe", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(returnIsbn.value, { returnIsbn.value = it }, label = { Text("ISBN") }, singleLine = true)
                        Button(onClick = {
                            scope.launch {
                                if (returnLibraryBook(dbHelper, context, returnIsbn.value)) {
                                    returnIsbn.value = ""
                                    books.value = searchLibrary(dbHelper, query.value)
                                }
                            }
                        }) { Text("Zurücknehmen") }
                    }
                }
                LibrarySubTab.ACCOUNT_SERVICE -> {
                    Text("Gebühr buchen", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    OutlinedTextField(feeName.value, { feeName.value = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(feeAmount.value, { feeAmount.value = it }, label = { Text("Betrag in €") }, singleLine = true)
                    OutlinedTextField(feePurpose.value, { feePurpose.value = it }, label = { Text("Zweck") }, singleLine = true)
                    // Unlike lendBook, where a blank fee means zero, this tab refuses zero and
                    // unparsable amounts before any coroutine starts; a blank name is not checked.
                    Button(onClick = {
                        val cents = parseEuroCents(feeAmount.value)
                        if (cents == null || cents <= 0) {
                            Toast.makeText(context, "Bitte einen gültigen Betrag eingeben.", Toast.LENGTH_LONG).show()
                        } else {
                            scope.launch {
                                if (bookLibraryFee(dbHelper, prefs, context, feeName.value.trim(), cents, feePurpose.value.trim())) {
                                    feeAmount.value = ""
                                }
                            }
                        }
                    }) { Text("Gebühr buchen") }
                }
            }
        }
    }
}

/**
 * ISBN is both the list key and the selection test; ISBNs must be unique within one list, since
 * LazyColumn rejects duplicate keys.
 */
@Composable
private fun BookList(books: List<LibraryBook>, selectedBook: MutableState<LibraryBook?>) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(books, key = { it.isbn }) { book ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { selectedBook.value = book },
                colors = CardDefaults.cardColors(
                    containerColor = if (selectedBook.value?.isbn == book.isbn) LorriZaCream else CardDefaults.cardColors().containerColor
                )
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(book.title, fontWeight = FontWeight.Bold)
                    // The shelf part is appended only when shelfLocation is set, giving "Author ·
                    // ISBN x · Regal y" or just "Author · ISBN x".
                    Text("${book.author} · ISBN ${book.isbn}${book.shelfLocation?.let { " · Regal $it" } ?: ""}",
                        color = TextSecondary, fontSize = 12.sp)
                    if (book.isLent) {
                        // A lent book with no borrower or due date stored shows "?" in that place.
                        Text("Verliehen an ${book.lentTo ?: "?"} bis ${book.dueDate ?: "?"}", color = LorriZaRed, fontSize = 12.sp)
                    } else {
                        Text("Verfügbar", color = AccentGreen, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
