package org.lorriza.team.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorriza.team.data.ShiftItem
import org.lorriza.team.ui.theme.LorriZaRed

/**
 * This is a ColumnScope extension, so it can only be called inside a Column.
 */
@Composable
fun ColumnScope.ShiftStartScreenCardContent(
    isMine:        Boolean,
    shift:         ShiftItem,
    shiftColor:    Color,
    selectedShift: MutableState<ShiftItem?>,
    showCashDialog: MutableState<Boolean>
) {
    // SpaceBetween keeps the details on the left and pushes the button to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Kreis mit Initialen
            Box(modifier = Modifier.size(42.dp).clip(CircleShape).background(shiftColor.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                // take(2) gives fewer letters for short names: "anna" shows "AN", a one-letter
                // name shows one letter, and an empty name leaves the circle blank.
                Text(shift.memberName.take(2).uppercase(), color = shiftColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A missing start or end time shows as "--:--", e.g. "--:-- – 18:00".
                    Text("${shift.startTime ?: "--:--"} – ${shift.endTime ?: "--:--"}", color = Color(0xFF1F2937), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The cash-count badge appears only on the user's own shifts.
                    if (isMine) {
                        Spacer(Modifier.width(8.dp))
                        Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFFDE68A)) {
                            ShiftStartScreenCashcountContent()
                        }
                    }
                }
                // Event-Tag: nur anzeigen wenn shift.eventTitle gesetzt und nicht leer ist
                if (!shift.eventTitle.isNullOrEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFEFF6FF)) {
                       ShiftStartScreenTitleContent(shift)
                    }
                }
                Text("${shift.memberName} • ${shift.location}", color = Color(0xFF6B7280), fontSize = 13.sp)
                if (!shift.notes.isNullOrEmpty()) {
                    Text(shift.notes, color = Color(0xFF9CA3AF), fontSize = 11.sp)
                }
            }
        }

        // The click lambda is rebuilt only when shift changes. It sets selectedShift before
        // raising showCashDialog, so the dialog has its shift when it opens.
        Button(
            onClick   = remember(shift) { { selectedShift.value = shift; showCashDialog.value = true } },
            shape     = RoundedCornerShape(8.dp),
            colors    = ButtonDefaults.buttonColors(containerColor = if (isMine) LorriZaRed else Color(0xFF4B5563)),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Text("Einbuchen", color = Color.White, fontSize = 14.sp)
        }
    }
}
