/*
 * Composes the app's top level: a banner that appears once the portal reports a newer build, a tab
 * row with a DE/PL switch, and the screen of the chosen tab. Tab index and language live in
 * remembered state, and the language is also written to TeamPreferences, where the screens read
 * it. The callbacks handed to the shift start and cash screens let them move the user between tabs
 * 0 and 1.
 */
package org.lorriza.team.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.lorriza.team.AppBuildInfo
import org.lorriza.team.data.AppUpdateChecker
import org.lorriza.team.data.AppUpdateInfo
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.screens.BriefingScreen
import org.lorriza.team.ui.screens.CoffeeScreen
import org.lorriza.team.ui.screens.KasseScreen
import org.lorriza.team.ui.screens.LibraryScreen
import org.lorriza.team.ui.screens.ShiftStartScreen
import org.lorriza.team.ui.theme.LorriZaCream
import org.lorriza.team.ui.theme.LorriZaDarkRed
import org.lorriza.team.util.isDesktopPlatform
import org.lorriza.team.util.openExternalUrl

/**
 * Titles in index order; the when below maps indices 0 to 3 to screens and everything else to the
 * library, so reordering here needs the same change there.
 */
private val TABS = listOf("Schichtstart", "Kasse", "Briefing", "Kaffee", "Bibliothek")

/** The window's content: update banner, language switch and one tab per screen. */
@Composable
fun MainApp() {
    val prefs = TeamPreferences.instance
    val context = LocalContext.current
    // Read only on first composition: the app opens on the cash tab while cash is marked active in
    // the preferences, otherwise on the shift start.
    val selectedTab = remember { mutableStateOf(if (prefs.cashActive) 1 else 0) }
    val lang = remember { mutableStateOf(prefs.preferredLang) }
    val update = remember { mutableStateOf<AppUpdateInfo?>(null) }

    // Runs once when MainApp enters composition; the banner stays hidden while the result is null.
    LaunchedEffect(Unit) {
        update.value = AppUpdateChecker.checkForPortalUpdate(AppBuildInfo.VERSION_CODE)
    }

    Column(Modifier.fillMaxSize()) {
        update.value?.let { info ->
            Surface(color = LorriZaCream, modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        "Neue Version ${info.versionName} (${info.tag}) verfügbar",
                        color = LorriZaDarkRed,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The desktop build gets the msi link, any other platform the apk link.
                    Button(onClick = { openExternalUrl(context, if (isDesktopPlatform) info.msiUrl else info.apkUrl) }) {
                        Text("Herunterladen")
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TabRow(selectedTabIndex = selectedTab.value, modifier = Modifier.weight(1f)) {
                TABS.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.value == index,
                        onClick = { selectedTab.value = index },
                        text = { Text(title) }
                    )
                }
            }
            // Each chip stores its code in the preferences and in lang; the change to lang re-keys
            // the screen area below, so the screens pick the new code up.
            listOf("de" to "DE", "pl" to "PL").forEach { (code, label) ->
                FilterChip(
                    selected = lang.value == code,
                    onClick = {
                        prefs.preferredLang = code
                        lang.value = code
                    },
                    label = { Text(label, color = if (lang.value == code) LorriZaDarkRed else Color.Gray) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
        }
        // Keyed on the language so every screen reads prefs.preferredLang afresh after a switch.
        key(lang.value) {
            when (selectedTab.value) {
                // Starting a shift moves the user on to the cash tab; the cash screen can send
                // them back to tab 0.
                0 -> ShiftStartScreen(onShiftStarted = { selectedTab.value = 1 })
                1 -> KasseScreen(onGoToShiftStart = { selectedTab.value = 0 })
                2 -> BriefingScreen()
                3 -> CoffeeScreen()
                else -> LibraryScreen()
            }
        }
    }
}
