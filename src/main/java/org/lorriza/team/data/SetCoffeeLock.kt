/*
 * Locks or unlocks the coffee machine with a POST on the IO dispatcher and returns the reply's
 * success flag.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun setCoffeeLock(
    memberId: Int?,
    memberCode: String?,
    locked: Boolean,
    reason: String?
): Result<Boolean> = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        put("locked", locked)
        // A null or blank reason is left out of the body.
        if (!reason.isNullOrBlank()) put("reason", reason)
    }
    // A reply without success counts as true.
    BriefingCoffeeApiClient.sendJson(
        path = "/coffee/lock",
        method = "POST",
        payload = payload,
        memberId = memberId,
        memberCode = memberCode
    ).map { it.optBoolean("success", true) }
}
