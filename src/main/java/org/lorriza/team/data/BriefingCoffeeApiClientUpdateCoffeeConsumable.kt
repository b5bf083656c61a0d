/*
 * Sets one coffee consumable's status with a PUT whose path carries its id, through sendJson.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun BriefingCoffeeApiClient.updateCoffeeConsumable(
    id: String,
    memberId: Int?,
    memberCode: String?,
    status: String
): Result<Boolean> {
    // sendJson blocks, so run it off the caller's thread
    return withContext(Dispatchers.IO) {
        val body = JSONObject().apply { put("status", status) }
        // A successful reply lacking success reads as true, and a failed send stays a failure.
        sendJson("/coffee/consumables/$id", "PUT", body, memberId, memberCode).map {
            it.optBoolean("success", true)
        }
    }
}
