/*
 * Wraps a briefing load as a no-argument function value that a caller can trigger like a lambda.
 * The class holds a coroutine scope, the shopping and preference objects, and the Compose state
 * holders for loading, error, members, briefing, coffee and wellbeing data. Each call launches a
 * coroutine whose block is a BriefingLoadBlock built from those same holders and that same scope.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.ShoppingItem
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData

/**
 * Implementing () -> Unit lets an instance be passed wherever a plain callback is expected, such
 * as an onClick parameter.
 */
internal class BriefingLoadAction(
    private val scope: CoroutineScope,
    private val shop: ShoppingItem,
    private val prefs: TeamPreferences,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val members: MutableState<List<TeamMember>>,
    private val showMemberPicker: MutableState<Boolean>,
    private val briefing: MutableState<BriefingTodayData?>,
    private val selectedSlot: MutableState<String>,
    private val checkFirst: MutableState<Boolean>,
    private val checkLast: MutableState<Boolean>,
    private val coffeeMini: MutableState<CoffeeStatusData?>,
    private val subTab: MutableState<BriefingSubTab>,
    private val wbChecklist: SnapshotStateMap<String, Boolean>,
    private val wbProfile: MutableState<WellbeingProfileData?>,
    private val wbAvailMode: MutableState<String>,
    private val wbCustomHours: MutableState<String>,
    private val wbChannel: MutableState<String>,
    private val wbBoundaryNote: MutableState<String>,
    private val teamWellbeing: MutableState<List<TeamWellbeingMember>>
) : () -> Unit {

    fun launchLoad() {
        // Every call starts a separate coroutine in scope, and this class neither cancels nor
        // waits for an earlier one, so two quick calls launch two blocks side by side.
        scope.launch(
            block = BriefingLoadBlock(
                shop, prefs, scope, isLoading, errorMsg, members, showMemberPicker,
                briefing, selectedSlot, checkFirst, checkLast, coffeeMini,
                subTab, wbChecklist, wbProfile, wbAvailMode,
                wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing
            )
        )
    }

    /**
     * Delegates to launchLoad, so invoking the instance and calling launchLoad behave the same.
     */
    override fun invoke() = launchLoad()
}
