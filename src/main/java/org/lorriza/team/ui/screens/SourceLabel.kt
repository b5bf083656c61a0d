/*
 * Shows a short tag for where an event came from. It tells manually entered events apart from all
 * others with different text and a different colour.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorriza.team.data.EventItem

internal class SourceLabel(
    private val event: EventItem
) {
    @Composable
    fun Content() {
        // Only the exact value "manual" gives "Manuell". Any other value, null included, gives
        // "GCal".
        val label = if (event.source == "manual") "Manuell" else "GCal"
        // Uses the same test as the label, so the text and the colour always agree.
        val color = if (event.source == "manual") {
            Color(0xFF1D4ED8)
        } else {
            Color(0xFF4B5563)
        }
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
