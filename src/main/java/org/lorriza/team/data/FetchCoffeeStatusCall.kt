/*
 * Fetches the current coffee status with a GET and parses it into CoffeeStatusData.
 */
package org.lorriza.team.data

internal suspend fun fetchCoffeeStatusCall(memberId: Int?, memberCode: String?): Result<CoffeeStatusData> =
    BriefingCoffeeApiClient.sendJson("/coffee/status", "GET", null, memberId, memberCode).map(BriefingCoffeeParsers::parseCoffeeStatus)
