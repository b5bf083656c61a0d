/*
 * A callback that picks the captured shift and opens the cash dialog for it.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState

import org.lorriza.team.data.ShiftItem

internal class ShiftSelectFromCard(
    private val shift: ShiftItem,
    private val selectedShift: MutableState<ShiftItem?>,
    private val showCashDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // The shift is set before the dialog flag, so the flag never turns on while selectedShift
        // still holds an earlier value.
        selectedShift.value = shift
        showCashDialog.value = true
    }
}
