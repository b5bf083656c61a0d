/*
 * Resolves fault faultId with a POST on the IO dispatcher and returns the reply's success flag.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun resolveCoffeeFault(
    faultId: Int,
    memberId: Int?,
    memberCode: String?,
    unlockMachine: Boolean,
    resolutionNotes: String?
): Result<Boolean> = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        // unlock_machine is always sent, even when false.
        put("unlock_machine", unlockMachine)
        // Blank notes are dropped.
        if (!resolutionNotes.isNullOrBlank()) put("resolution_notes", resolutionNotes)
    }
    // A reply without a success key counts as true, so only an explicit false gives
    // Result.success(false).
    BriefingCoffeeApiClient.sendJson(
        path = "/coffee/faults/$faultId/resolve",
        method = "POST",
        payload = payload,
        memberId = memberId,
        memberCode = memberCode
    ).map { it.optBoolean("success", true) }
}
