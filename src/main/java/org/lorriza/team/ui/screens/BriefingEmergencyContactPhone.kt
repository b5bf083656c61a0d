/*
 * Shows an emergency contact's phone number as padded, bold red 13sp text. Only the phone field of
 * the item is read.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorriza.team.data.EmergencyContactItem
import org.lorriza.team.ui.theme.LorriZaRed

@Composable
internal fun EmergencyContactPhone(contact: EmergencyContactItem) {
    // No click handler is attached, so the number can only be read here, not tapped.
    Text(contact.phone, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = LorriZaRed, fontSize = 13.sp, fontWeight = FontWeight.Black)
}
