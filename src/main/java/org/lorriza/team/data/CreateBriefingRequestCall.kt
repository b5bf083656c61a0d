/*
 * Files a briefing request for the "pankow" location and returns whether the server accepted it,
 * treating a missing "success" field as true.
 */
package org.lorriza.team.data

import org.json.JSONObject

internal suspend fun createBriefingRequestCall(
    memberId: Int?,
    memberCode: String?,
    kind: String,
    priority: String,
    title: String,
    details: String?,
    targetType: String,
): Result<Boolean> {
    val payload = JSONObject().apply {
        put("location_ref", "pankow")
        put("kind", kind)
        put("priority", priority)
        // Title and details are trimmed, and null or blank details are left out entirely.
        put("title", title.trim())
        if (!details.isNullOrBlank()) put("details", details.trim())
        put("target_type", targetType)
    }
    return BriefingCoffeeApiClient.sendJson("/briefing/requests", "POST", payload, memberId, memberCode)
        .map { json -> json.optBoolean("success", true) }
}
