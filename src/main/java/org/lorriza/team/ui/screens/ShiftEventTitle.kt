/*
 * Shows a small bold label with the event a shift belongs to. The slot role is added in
 * parentheses only when the shift has one.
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

import org.lorriza.team.data.ShiftItem

internal class ShiftEventTitle(
    private val shift: ShiftItem
) {
    @Composable
    fun Content() {
        // For example, eventTitle "Fest" with slotRole "Kasse" gives "Event: Fest (Kasse)", while
        // a null or empty role gives "Event: Fest".
        Text(
            text = "Event: ${shift.eventTitle}${if (!shift.slotRole.isNullOrEmpty()) " (${shift.slotRole})" else ""}",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(0xFF1D4ED8),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
