/*
 * Loads the team's wellbeing entries via GET and parses the reply into a list of
 * TeamWellbeingMember.
 */
package org.lorriza.team.data

internal suspend fun fetchTeamWellbeingCall(memberId: Int?, memberCode: String?): Result<List<TeamWellbeingMember>> =
    BriefingCoffeeApiClient.sendJson("/wellbeing/team", "GET", null, memberId, memberCode)
        .map(BriefingCoffeeParsers::parseTeamWellbeing)
