/*
 * Renders one briefing request as the body of a Compose card and connects its answer draft and
 * action buttons to state the caller owns. The class keeps the request together with the caller's
 * MutableState and SnapshotStateMap holders and passes that same set on to BriefingAnswerLauncher
 * and BriefingScreenSubmitAction. Draft text is read from answerDrafts into the text field, and
 * edits go back through DraftChangeHandler. Each click handler gets the current draft by value
 * when it is built. Callers use the class like a composable function, through invoke.
 */
package org.lorriza.team.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import org.lorriza.team.data.BriefingRequestItem
import org.lorriza.team.data.BriefingTodayData
import org.lorriza.team.data.CoffeeStatusData
import org.lorriza.team.data.TeamMember
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.data.TeamWellbeingMember
import org.lorriza.team.data.WellbeingProfileData

// ── Request Card ──

/**
 * The card body for one request in the briefing: a kind-marked title with
 * the requester's name, optional details, the existing answer (if any),
 * a single-line draft field (keyed by request id in [answerDrafts]) and
 * the action buttons. The answer button is only shown for `question`
 * requests; the submit button is always shown.
 */
internal class BriefingRequestCardContent(
    private val req: BriefingRequestItem,
    private val answerDrafts: SnapshotStateMap<Int, String>,
    private val scope: CoroutineScope,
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
) {
    /**
     * Emits the card parts top to bottom: the header row, the details, the answer, the draft field
     * and the button row. The details and answer only appear when their text is present.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The 8.dp spacing is applied between children only, so a missing details or answer block
        // leaves no empty gap.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Top alignment keeps the requester name level with the first line of the title when a
            // long title wraps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Any kind other than "question" or "info" falls to the pin marker, including
                // unknown kinds. For example, kind "task" with title "Order chairs" shows as "📌
                // Order chairs".
                val kindEmoji = when (req.kind) {
                    "question" -> "❓ "
                    "info" -> "ℹ️ "
                    else -> "📌 "
                }
                // weight(1f) gives the title all width the name does not need, so a long title
                // wraps instead of pushing the name out of the row.
                Text(
                    "$kindEmoji${req.title}",
                    color = Color(0xFF1D1B1A),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Text(req.createdByName, color = Color(0xFF6B7280), fontSize = 11.sp)
            }
            // Null, empty and whitespace-only details are all skipped, so a details value of "  "
            // draws nothing.
            if (!req.details.isNullOrBlank()) {
                Text(
                    req.details, color = Color(0xFF5B403D), fontSize = 12.sp
                )
            }
            // The green answer surface is drawn only when an answer with visible text exists, by
            // the same blank rule as the details.
            if (!req.answerText.isNullOrBlank()) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFECFDF5),
                ) {
                    AnswerSurfaceContent(req)
                }
            }

            // A request with no entry in answerDrafts shows an empty field. Drafts are keyed by
            // request id, so two requests with the same id would share one draft.
            val draft = answerDrafts[req.id] ?: ""
            // Keyed on req so the change handler is rebuilt only when a different request is bound
            // to this card, not on every keystroke.
            val onDraftChange = remember(req) {
                DraftChangeHandler(answerDrafts, req)
            }
            // singleLine keeps Enter from inserting a newline, so a draft is always one line of
            // text.
            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChange,
                placeholder = { DraftPlaceholder(req) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // The answer button comes first when present, and the submit button is added for every
            // request after it.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (req.kind == "question") {
                    // draft is a remember key because it is handed to the launcher by value.
                    // Without that key, a click would send the text from when the launcher was
                    // first built rather than what is currently typed.
                    val onAnswerQuestion = remember(scope, req, draft, prefs) {
                        BriefingAnswerLauncher(
                            scope,
                            req,
                            draft,
                            prefs,
                            answerDrafts,
                            isLoading,
                            errorMsg,
                            members,
                            showMemberPicker,
                            briefing,
                            selectedSlot,
                            checkFirst,
                            checkLast,
                            coffeeMini,
                            subTab,
                            wbChecklist,
                            wbProfile,
                            wbAvailMode,
                            wbCustomHours,
                            wbChannel,
                            wbBoundaryNote,
                            teamWellbeing,
                        )
                    }
                    Button(
                        onClick = onAnswerQuestion,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6D28D9)),
                        content = { BriefingQuestionButtonLabel() },
                    )
                }

                // Built with the same arguments and keys as the answer launcher, so it also sees
                // the latest draft after each edit.
                val onMarkDone = remember(scope, req, draft, prefs) {
                    BriefingScreenSubmitAction(
                        scope,
                        req,
                        draft,
                        prefs,
                        answerDrafts,
                        isLoading,
                        errorMsg,
                        members,
                        showMemberPicker,
                        briefing,
                        selectedSlot,
                        checkFirst,
                        checkLast,
                        coffeeMini,
                        subTab,
                        wbChecklist,
                        wbProfile,
                        wbAvailMode,
                        wbCustomHours,
                        wbChannel,
                        wbBoundaryNote,
                        teamWellbeing,
                    )
                }
                // Unlike the answer button, this one has no kind check and is drawn for every
                // request.
                Button(
                    onClick = onMarkDone,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669)),
                    content = { BriefingSubmitButtonLabel() },
                )
            }
        }
    }
}
