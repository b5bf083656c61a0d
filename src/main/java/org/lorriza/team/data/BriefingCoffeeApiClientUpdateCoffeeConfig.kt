/*
 * Saves the coffee settings, milk system mode and whether descaling is admin-only, with a PUT to
 * /coffee/config through sendJson.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun BriefingCoffeeApiClient.updateCoffeeConfig(
    memberId: Int?,
    memberCode: String?,
    milkSystemMode: String,
    descalingAdminOnly: Boolean
): Result<Boolean> {
    // sendJson blocks, so run it off the caller's thread
    return withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("milk_system_mode", milkSystemMode)
            put("descaling_admin_only", descalingAdminOnly)
        }
        sendJson("/coffee/config", "PUT", body, memberId, memberCode).map {
            // A successful reply without a success field counts as true; only an explicit false
            // yields false.
            it.optBoolean("success", true)
        }
    }
}
