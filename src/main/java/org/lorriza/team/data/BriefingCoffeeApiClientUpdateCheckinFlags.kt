/*
 * Patches a check-in's first-shift and last-shift flags through sendJson and parses the returned
 * checkin object into a ShiftCheckinRecord.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun BriefingCoffeeApiClient.updateCheckinFlags(
    checkinId: Int,
    memberId: Int?,
    memberCode: String?,
    isFirstShift: Boolean?,
    isLastShift: Boolean?
): Result<ShiftCheckinRecord> {
    // sendJson blocks, so run it off the caller's thread
    return withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            // A null flag is left out of the body, so only the flags given are changed; with both
            // null, an empty object is sent.
            isFirstShift?.let { put("is_first_shift", it) }
            isLastShift?.let { put("is_last_shift", it) }
        }
        sendJson("/briefing/checkin/$checkinId", "PATCH", body, memberId, memberCode).map {
            BriefingCoffeeParsers.parseCheckin(it.getJSONObject("checkin"))
        }
    }
}
