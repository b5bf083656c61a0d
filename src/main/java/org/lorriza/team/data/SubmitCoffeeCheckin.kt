/*
 * Sends a coffee check-in as a JSON POST to /coffee/checkin on the IO dispatcher and turns the
 * reply into CoffeeActionFeedback, telling the caller whether to warn about descaling or open a
 * fault dialog.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun submitCoffeeCheckin(
    memberId: Int?,
    memberCode: String,
    displayStatus: String,
    checklist: Map<String, Boolean>,
    notes: String?
): Result<CoffeeActionFeedback> = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        put("display_status", displayStatus)
        // Each checklist entry becomes a JSON boolean, and an empty map sends {}.
        put("checklist", JSONObject(checklist))
        // Notes are left out when null, empty or only whitespace.
        if (!notes.isNullOrBlank()) put("notes", notes)
    }
    BriefingCoffeeApiClient.sendJson("/coffee/checkin", "POST", payload, memberId, memberCode)
        .map { json ->
            CoffeeActionFeedback(
                warningDescaling = json.optBoolean("warning_descaling", false),
                openFaultDialog = json.optBoolean("open_fault_dialog", false)
            )
        }
}
