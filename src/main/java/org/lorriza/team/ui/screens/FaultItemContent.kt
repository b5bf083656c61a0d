/*
 * Renders one coffee-machine fault as a card with its severity, title, optional description and
 * reporter, plus a button that resolves it. The loading, error and status MutableState objects
 * come from the caller, so whatever this card writes into them shows up wherever the caller reads
 * them. Pressing the button runs the resolve request in the given scope, then either sets the
 * error text or calls reload to refresh the shared status.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.CoffeeFaultItem
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.Toast

/**
 * The caller owns all three state holders; context is passed untouched to Toast.makeText.
 */
internal class FaultItemContent(
    private val fault: CoffeeFaultItem,
    private val scope: CoroutineScope,
    private val prefs: TeamPreferences,
    private val context: Any?,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val status: MutableState<CoffeeStatusData?>
) {
  @Composable
  fun ColumnScope.Content() {
    Column(
      modifier = Modifier.padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      // The severity is upper-cased and put in brackets, so severity "high" with title "Mühle"
      // reads "[HIGH] Mühle".
      Text(
        text = "[${fault.severity.uppercase()}] ${fault.title}",
        color = Color(0xFF991B1B),
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp
      )
      // A null, empty or whitespace-only description leaves no gap, because the whole line is
      // skipped.
      if (!fault.description.isNullOrBlank()) {
        Text(
          text = fault.description,
          fontSize = 12.sp
        )
      }
      Text(
        text = "Gemeldet von ${fault.reportedByName}",
        color = Color(0xFF6B7280),
        fontSize = 11.sp
      )
      // Marks the fault as resolved, releases the machine and reloads the status on success
      Button(
        onClick = {
          scope.launch {
            // On failure the error text is shown and nothing is reloaded, so the card stays as it
            // was.
            BriefingCoffeeApiClient.resolveCoffeeFault(
              fault.id,
              "In App behoben & geprüft",
              true,
              prefs.memberId,
              prefs.memberCode
            ).onSuccess {
              // The toast appears before reload starts.
              Toast.makeText(context, "Störung behoben & Maschine freigegeben!", Toast.LENGTH_SHORT).show()
              // Reload receives the same scope and state holders, so the refreshed status replaces
              // the one the caller shows.
              reload(scope, isLoading, errorMsg, prefs, status)
            }.onFailure { errorMsg.value = it.message ?: "Fehler" }
          }
        },
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669))
      ) { Text("Behoben & freigeben") }
    }
  }
}
