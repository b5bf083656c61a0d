/*
 * Toggles a shopping item by POSTing an empty JSON body to a path built from its id, so 42 gives
 * /briefing/shopping/42/toggle; a reply without success counts as true.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun toggleShoppingItem(itemId: Int, memberId: Int?, memberCode: String): Result<Boolean> =
    withContext(Dispatchers.IO) {
        BriefingCoffeeApiClient.sendJson(
            "/briefing/shopping/$itemId/toggle",
            "POST",
            JSONObject(),
            memberId,
            memberCode
        ).map { it.optBoolean("success", true) }
    }
