/*
 * Bundles a briefing request, its answer text and the screen's shared Compose state holders into
 * one callable object, so a click handler can start the submission without building a long lambda.
 * Calling it launches one coroutine in the given scope, and that coroutine hands every captured
 * value to briefingDoneSubmit.
 */
package org.lorriza.team.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorriza.team.data.BriefingRequestItem
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData

/**
 * Launches the coroutine that submits the answer draft for a briefing request.
 */
internal class BriefingScreenSubmitAction(
	private val scope: CoroutineScope,
	private val req: BriefingRequestItem,
	private val draft: String,
	private val prefs: TeamPreferences,
	private val answerDrafts: SnapshotStateMap<Int, String>,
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
	/**
	 * Returns at once while the work runs in the launched coroutine, so each call starts its own
	 * independent submission; two quick taps start two.
	 */
	fun launchSubmit() {
		scope.launch {
			// The draft string was fixed when this object was built, so text typed afterwards is
			// not sent. The scope itself is passed along too, letting the callee launch further
			// work in the same scope.
			briefingDoneSubmit(
				req = req,
				draft = draft,
				prefs = prefs,
				answerDrafts = answerDrafts,
				scope = scope,
				isLoading = isLoading,
				errorMsg = errorMsg,
				members = members,
				showMemberPicker = showMemberPicker,
				briefing = briefing,
				selectedSlot = selectedSlot,
				checkFirst = checkFirst,
				checkLast = checkLast,
				coffeeMini = coffeeMini,
				subTab = subTab,
				wbChecklist = wbChecklist,
				wbProfile = wbProfile,
				wbAvailMode = wbAvailMode,
				wbCustomHours = wbCustomHours,
				wbChannel = wbChannel,
				wbBoundaryNote = wbBoundaryNote,
				teamWellbeing = teamWellbeing
			)
		}
	}

	/**
	 * Implementing () -> Unit lets an instance be passed anywhere a plain click callback is
	 * expected.
	 */
	override operator fun invoke() = launchSubmit()

}
