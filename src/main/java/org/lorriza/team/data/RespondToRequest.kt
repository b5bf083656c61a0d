/*
 * Answers briefing request requestId with a POST on the IO dispatcher and returns the reply's
 * success flag.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun respondToRequest(
    requestId: Int,
    memberId: Int?,
    memberCode: String?,
    status: String,
    answerText: String
): Result<Boolean> = withContext(Dispatchers.IO) {
    // Both fields are sent as given, with no blank check, unlike the optional fields in the other
    // calls.
    val payload = JSONObject().apply {
        put("status", status)
        put("answer_text", answerText)
    }
    // A missing success key reads as true.
    BriefingCoffeeApiClient.sendJson(
        path = "/briefing/requests/$requestId/respond",
        method = "POST",
        payload = payload,
        memberId = memberId,
        memberCode = memberCode
    ).map { it.optBoolean("success", true) }
}
