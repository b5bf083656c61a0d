/*
 * Posts the three descaling confirmations, the agent used and optional notes to /coffee/descale on
 * the IO dispatcher, and reports the reply's success flag.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun submitCoffeeDescaling(
    memberId: Int?,
    memberCode: String,
    confirmRealDescaler: Boolean,
    confirmNoForbidden: Boolean,
    confirmLargeContainer: Boolean,
    agentUsed: String,
    notes: String?
): Result<Boolean> = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        put("confirm_real_descaler", confirmRealDescaler)
        put("confirm_no_water_vinegar_citric", confirmNoForbidden)
        put("confirm_large_container", confirmLargeContainer)
        put("agent_used", agentUsed)
        if (!notes.isNullOrBlank()) put("notes", notes)
    }
    // A reply without a success key counts as success: {} gives true, while {"success": false}
    // gives false, and a failed request stays a failure.
    BriefingCoffeeApiClient.sendJson("/coffee/descale", "POST", payload, memberId, memberCode)
        .map { it.optBoolean("success", true) }
}
