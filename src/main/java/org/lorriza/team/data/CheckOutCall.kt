/*
 * Ends a shift by posting the check-in id with handover details, returning the server's wellbeing
 * message or a fixed German farewell if none comes back.
 */
package org.lorriza.team.data

import org.json.JSONObject

internal suspend fun checkOutCall(
    memberId: Int?,
    memberCode: String?,
    checkinId: Int,
    handoverNotes: String?,
    openIssues: String?,
    wellbeingAcknowledged: Boolean,
): Result<String> {
    val payload = JSONObject().apply {
        put("checkin_id", checkinId)
        // A null note or issue removes its key rather than sending a JSON null.
        put("handover_notes", handoverNotes)
        put("open_issues", openIssues)
        put("wellbeing_acknowledged", wellbeingAcknowledged)
    }
    return BriefingCoffeeApiClient.sendJson("/briefing/checkout", "POST", payload, memberId, memberCode)
        .map { json -> json.optString("wellbeing_message", "Schicht beendet – schönen Feierabend!") }
}
