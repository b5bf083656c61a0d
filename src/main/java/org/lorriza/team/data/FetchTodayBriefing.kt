/*
 * Loads today's briefing with a GET on the IO dispatcher and parses the JSON reply into
 * BriefingTodayData; a failed Result from the client passes through unchanged.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchTodayBriefing(
    memberId: Int?,
    memberCode: String?
): Result<BriefingTodayData> = withContext(Dispatchers.IO) {
    // Only a positive id adds a query: memberId 7 gives /briefing/today?member_id=7, while null, 0
    // or -1 gives /briefing/today.
    val query = if (memberId != null && memberId > 0) "?member_id=$memberId" else ""
    BriefingCoffeeApiClient.sendJson(
        path = "/briefing/today$query",
        method = "GET",
        payload = null,
        memberId = memberId,
        memberCode = memberCode
    ).map { BriefingCoffeeParsers.parseBriefingToday(it) }
}
