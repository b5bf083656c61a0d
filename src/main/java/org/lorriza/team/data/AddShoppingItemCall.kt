/*
 * Sends one shopping item to the briefing shopping endpoint and returns whether the server
 * accepted it.
 */
package org.lorriza.team.data

import org.json.JSONObject

internal suspend fun addShoppingItemCall(
    memberId: Int?,
    memberCode: String?,
    itemName: String,
    category: String,
): Result<Boolean> {
    val body = JSONObject()
        .put("item_name", itemName)
        .put("category", category)
        .put("location_ref", "pankow")
    // A reply with no "success" field counts as accepted, and failures stay inside the Result.
    return BriefingCoffeeApiClient.sendJson("/briefing/shopping", "POST", body, memberId, memberCode)
        .map { json -> json.optBoolean("success", true) }
}
