/*
 * Renders one shopping list entry as a row: the item's name, category and adder on the left, and a
 * green "Im Laden" button on the right. It is an extension on ColumnScope, so callers place it
 * inside a Column, and it holds no state of its own. Pressing the button builds a
 * BriefingLoadAction from the item and the caller's shared briefing, coffee and wellbeing state
 * holders, then runs it at once. Any changes that action makes therefore land directly in the
 * caller's state.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.ShoppingItem
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData

/**
 * Apart from the item, every state here is used only to pass it unchanged to BriefingLoadAction, so
 * any parameter added to that action has to be threaded through this signature too.
 */
@Composable
internal fun ColumnScope.ShoppingItemCard(
    scope: CoroutineScope, item: ShoppingItem, preferences: TeamPreferences,
    isLoadingState: androidx.compose.runtime.MutableState<Boolean>, errorMsgState: androidx.compose.runtime.MutableState<String?>,
    membersState: androidx.compose.runtime.MutableState<List<TeamMember>>, showMemberPickerState: androidx.compose.runtime.MutableState<Boolean>,
    briefingState: androidx.compose.runtime.MutableState<BriefingTodayData?>, selectedSlotState: androidx.compose.runtime.MutableState<String>,
    checkFirstState: androidx.compose.runtime.MutableState<Boolean>, checkLastState: androidx.compose.runtime.MutableState<Boolean>,
    coffeeMiniState: androidx.compose.runtime.MutableState<CoffeeStatusData?>, subTabState: androidx.compose.runtime.MutableState<BriefingSubTab>,
    wbChecklist: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    wbProfileState: androidx.compose.runtime.MutableState<WellbeingProfileData?>,
    wbAvailModeState: androidx.compose.runtime.MutableState<String>, wbCustomHoursState: androidx.compose.runtime.MutableState<String>,
    wbChannelState: androidx.compose.runtime.MutableState<String>, wbBoundaryNoteState: androidx.compose.runtime.MutableState<String>,
    teamWellbeingState: androidx.compose.runtime.MutableState<List<TeamWellbeingMember>>
) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // The weight gives this column all width left over after the button, so a long item name
        // wraps instead of pushing the button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.itemName, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // Category and adder are joined by a middle dot, so category "Obst" and adder "Küche"
            // display as "Obst · von Küche".
            Text("${item.category} \u00b7 von ${item.addedByName}", color = Color(0xFF6B7280), fontSize = 11.sp)
        }
        // BriefingLoadAction(...) only builds the handler, and the trailing () invokes it. A fresh
        // handler is built on each click from the state holders passed in the current composition.
        Button(
            onClick = {
                // Marks the item as bought in the store and refreshes the briefing state
                BriefingLoadAction(
                    scope, item, preferences, isLoadingState, errorMsgState, membersState, showMemberPickerState,
                    briefingState, selectedSlotState, checkFirstState, checkLastState, coffeeMiniState, subTabState,
                    wbChecklist, wbProfileState, wbAvailModeState, wbCustomHoursState, wbChannelState,
                    wbBoundaryNoteState, teamWellbeingState
                )()
            }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669)), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) { Text("Im Laden", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    }
}
