/*
 * Asks the briefing API to toggle one briefing task for the member stored in preferences, then
 * refreshes the whole screen's state when that call succeeds. The object is itself a () -> Unit,
 * so it can serve as a click callback. Each call launches one coroutine in the supplied scope.
 * That coroutine awaits toggleTask, calls reloadAll with every shared state holder, and shows a
 * short toast when the result carries an exception.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorriza.team.data.BriefingCoffeeApiClient
import org.lorriza.team.data.BriefingTaskItem
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData
import org.lorriza.team.ui.Toast

/**
 * Launches the coroutine that toggles a briefing task and reloads the screen on success.
 */
internal class BriefingScreenToggleAction(
	private val scope: CoroutineScope,
	private val task: BriefingTaskItem,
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
	private val teamWellbeing: MutableState<List<TeamWellbeingMember>>,
	private val context: Any?
) : () -> Unit {
	fun launchToggle() {
		scope.launch {
			// The member id and code are read from prefs at call time, not at construction, so the
			// toggle uses whatever member is current when it runs.
			val result = BriefingCoffeeApiClient.toggleTask(task.id, prefs.memberId, prefs.memberCode)
			// Reloads only on success; on failure the screen state is left untouched and no
			// loading flag is changed here.
			if (result.isSuccess) reloadAll(scope, isLoading, errorMsg, prefs, members, showMemberPicker, briefing, selectedSlot, checkFirst, checkLast, coffeeMini, subTab, wbChecklist, wbProfile, wbAvailMode, wbCustomHours, wbChannel, wbBoundaryNote, teamWellbeing)
			// Independent of the reload check: a successful result has no exception, so the toast
			// appears only on failure, e.g. a message "timeout" shows "Fehler: timeout".
			result.exceptionOrNull()?.let { Toast.makeText(context, "Fehler: ${it.message}", Toast.LENGTH_SHORT).show() }
		}
	}

	/**
	 * Delegates so the object can be passed directly as an onClick handler.
	 */
	override operator fun invoke() = launchToggle()

}
