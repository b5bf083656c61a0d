/*
 * Replaces the member's wellbeing profile with a PUT on the IO dispatcher and parses the profile
 * the server returns into WellbeingProfileData.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun saveMyWellbeing(
    memberId: Int?,
    memberCode: String?,
    availabilityMode: String,
    customHoursText: String?,
    preferredChannel: String,
    boundaryNote: String?,
    checklistProgress: Map<String, Boolean>
): Result<WellbeingProfileData> = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        put("availability_mode", availabilityMode)
        // Null optional texts are sent as empty strings rather than omitted, so every key is
        // present in the PUT body.
        put("custom_hours_text", customHoursText.orEmpty())
        put("preferred_channel", preferredChannel)
        put("boundary_note", boundaryNote.orEmpty())
        // Each checklist entry becomes a boolean key of a nested object; an empty map sends {}.
        put("checklist_progress", JSONObject(checklistProgress))
    }
    BriefingCoffeeApiClient.sendJson(
        path = "/wellbeing/me",
        method = "PUT",
        payload = payload,
        memberId = memberId,
        memberCode = memberCode
    ).map { BriefingCoffeeParsers.parseWellbeingProfile(it) }
}
