/*
 * Flips a briefing task's completion through sendJson and reduces the reply to its completed flag,
 * which defaults to false when absent.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun BriefingCoffeeApiClient.toggleTask(
    memberId: Int?,
    memberCode: String?,
    templateId: Int
): Result<Boolean> {
    // sendJson blocks, so run it off the caller's thread
    return withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("template_id", templateId)
            put("location_ref", "pankow")
            // The member id goes into the body only when positive and the short code only when
            // non-blank, while sendJson still gets both raw values.
            if (memberId != null && memberId > 0) put("member_id", memberId)
            if (!memberCode.isNullOrBlank()) put("member_short_code", memberCode)
        }
        sendJson("/briefing/tasks/toggle", "POST", body, memberId, memberCode).map {
            it.optBoolean("completed", false)
        }
    }
}
