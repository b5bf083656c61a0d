package org.lorriza.team.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import org.lorriza.team.data.BriefingRequestItem
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.ShoppingItem
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData

// PLACEHOLDER: to be written (Briefing)
@Composable
fun BriefingScreen() {
}

internal fun reloadAll(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    prefs: TeamPreferences,
    members: MutableState<List<TeamMember>>,
    showMemberPicker: MutableState<Boolean>,
    briefing: MutableState<BriefingTodayData?>,
    selectedSlot: MutableState<String>,
    checkFirst: MutableState<Boolean>,
    checkLast: MutableState<Boolean>,
    coffeeMini: MutableState<CoffeeStatusData?>,
    subTab: MutableState<BriefingSubTab>,
    wbChecklist: SnapshotStateMap<String, Boolean>,
    wbProfile: MutableState<WellbeingProfileData?>,
    wbAvailMode: MutableState<String>,
    wbCustomHours: MutableState<String>,
    wbChannel: MutableState<String>,
    wbBoundaryNote: MutableState<String>,
    teamWellbeing: MutableState<List<TeamWellbeingMember>>
) {
}

internal class BriefingLoadBlock(
    private val shop: ShoppingItem,
    private val prefs: TeamPreferences,
    private val scope: CoroutineScope,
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
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
    }
}

@Composable
internal fun AnswerSurfaceContent(req: BriefingRequestItem) {
}

internal class DraftChangeHandler(
    private val answerDrafts: SnapshotStateMap<Int, String>,
    private val req: BriefingRequestItem
) : (String) -> Unit {
    override fun invoke(text: String) {
    }
}

@Composable
internal fun DraftPlaceholder(req: BriefingRequestItem) {
}

@Composable
internal fun BriefingQuestionButtonLabel() {
}

@Composable
internal fun BriefingSubmitButtonLabel() {
}
