/*
 * Renders a sub-tab's caption as 12sp text, using labelPl when isPL is true and labelDe otherwise,
 * in bold when active and medium weight otherwise.
 */
package org.lorriza.team.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class BriefingSubTabLabel(
    private val isPL: Boolean,
    private val tab: BriefingSubTab,
    private val active: Boolean,
) {
    @Composable
    operator fun invoke() {
        val label = if (isPL) tab.labelPl else tab.labelDe
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
