/*
 * Posts a maintenance record of the given type, with its checklist and optional notes, to
 * /coffee/maintenance on the IO dispatcher and maps the reply to a success flag that is true when
 * the key is absent.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun submitCoffeeMaintenance(
    memberId: Int?,
    memberCode: String,
    type: String,
    checklist: Map<String, Boolean>,
    notes: String?
): Result<Boolean> = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        put("type", type)
        put("checklist", JSONObject(checklist))
        if (!notes.isNullOrBlank()) put("notes", notes)
    }
    BriefingCoffeeApiClient.sendJson("/coffee/maintenance", "POST", payload, memberId, memberCode)
        .map { it.optBoolean("success", true) }
}
