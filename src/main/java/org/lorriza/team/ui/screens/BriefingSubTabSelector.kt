/*
 * A click handler that sets the shared subTab state to its tab.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState

internal class BriefingSubTabSelector(
    private val tab: BriefingSubTab,
    private val subTab: MutableState<BriefingSubTab>,
) : () -> Unit {
    override fun invoke() {
        subTab.value = tab
    }
}
