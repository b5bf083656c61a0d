/*
 * Asks the server to build a timesheet entry from a check-in through a POST on the IO dispatcher,
 * then reads the returned entry into a BfdSyncResult.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun syncCheckinToBfdTimesheet(
    memberId: Int?,
    memberCode: String,
    checkinId: Int
): Result<BfdSyncResult> = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        put("checkin_id", checkinId)
        // member_id goes into the body only for positive ids, so null or 0 leaves it out.
        if (memberId != null && memberId > 0) put("member_id", memberId)
    }
    BriefingCoffeeApiClient.sendJson("/bfd/timesheet/from-checkin", "POST", payload, memberId, memberCode)
        .map { json ->
            val entry = json.optJSONObject("entry") ?: JSONObject()
            // With no entry object, every field takes its default: date "", null start and end
            // times and zero minutes; empty times also become null, and the break minutes are read
            // from the top level of the reply.
            BfdSyncResult(
                date = entry.optString("date", ""),
                startTime = entry.optString("start_time").takeIf { it.isNotEmpty() },
                endTime = entry.optString("end_time").takeIf { it.isNotEmpty() },
                appliedBreakMinutes = json.optInt("applied_break_minutes", 0),
                istMinutes = entry.optInt("ist_minutes", 0),
                sollMinutes = entry.optInt("soll_minutes", 0)
            )
        }
}
