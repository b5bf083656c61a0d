/*
 * Starts a shift by posting a check-in for the "pankow" location, then parses the returned
 * "checkin" object into a ShiftCheckinRecord.
 */
package org.lorriza.team.data

import org.json.JSONObject

internal suspend fun checkInCall(
    memberId: Int?,
    memberCode: String?,
    memberName: String?,
    timeSlot: String,
    isFirstShift: Boolean,
    isLastShift: Boolean,
): Result<ShiftCheckinRecord> {
    val payload = JSONObject().apply {
        // Identity fields are optional: an id of zero or less, or a blank code or name, is left
        // out of the payload.
        if (memberId != null && memberId > 0) put("member_id", memberId)
        if (!memberCode.isNullOrBlank()) put("member_short_code", memberCode)
        if (!memberName.isNullOrBlank()) put("member_name", memberName)
        put("location_ref", "pankow")
        put("time_slot", timeSlot)
        put("is_first_shift", isFirstShift)
        put("is_last_shift", isLastShift)
    }
    return BriefingCoffeeApiClient.sendJson("/briefing/checkin", "POST", payload, memberId, memberCode)
        .map { json -> BriefingCoffeeParsers.parseCheckin(json.getJSONObject("checkin")) }
}
