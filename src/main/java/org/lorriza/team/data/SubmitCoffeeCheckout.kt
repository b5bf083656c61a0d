/*
 * Posts a coffee check-out with a health flag, checklist and optional notes to /coffee/checkout on
 * the IO dispatcher; a failed request passes through the Result unchanged, and a reply can only
 * set openFaultDialog.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun submitCoffeeCheckout(
    memberId: Int?,
    memberCode: String,
    healthOk: Boolean,
    checklist: Map<String, Boolean>,
    notes: String?
): Result<CoffeeActionFeedback> = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        put("health_ok", healthOk)
        put("checklist", JSONObject(checklist))
        if (!notes.isNullOrBlank()) put("notes", notes)
    }
    BriefingCoffeeApiClient.sendJson("/coffee/checkout", "POST", payload, memberId, memberCode)
        .map { json ->
            CoffeeActionFeedback(
                openFaultDialog = json.optBoolean("open_fault_dialog", false)
            )
        }
}
