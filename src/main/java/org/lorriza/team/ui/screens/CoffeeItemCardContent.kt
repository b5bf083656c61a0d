/*
 * Renders the body of a card for one coffee item as a bold localized name above a row of status
 * chips. Only lang is read here. The scope, preferences and the loading, error and status states
 * are passed unchanged to selectCoffeeStatus when a chip is tapped.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.CoffeeConsumableItem
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamPreferences

/**
 * Card content for a consumable coffee item.
 * Shows 3 status chips (ok/low/empty); selecting one hands the chosen status on.
 */
@Composable
internal fun CoffeeItemCardContent(
    item: CoffeeConsumableItem,
    lang: MutableState<String>,
    scope: CoroutineScope,
    prefs: TeamPreferences,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    status: MutableState<CoffeeStatusData?>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Reading lang.value during composition makes this text recompose whenever the caller
        // changes the language.
        Text(
            text = item.localizedName(lang.value),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // Each chip gets weight(1f), so the three chips split the row width equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The first value of each pair is compared with item.status. If it holds, for example,
            // "low", only the middle chip is selected, and any value outside these three codes
            // leaves every chip unselected.
            listOf("ok" to "🟢 Vorhanden", "low" to "🟡 Knapp", "empty" to "🔴 Leer")
                .forEach { (stCode, lbl) ->
                    FilterChip(
                        selected = item.status == stCode,
                        onClick = {
                            selectCoffeeStatus(scope, item, stCode, prefs, isLoading, errorMsg, status)
                        },
                        label = { Text(lbl) },
                        modifier = Modifier.weight(1f)
                    )
                }
        }
    }
}
