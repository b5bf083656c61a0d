/*
 * Loads the calling member's wellbeing profile via GET and parses it into WellbeingProfileData.
 */
package org.lorriza.team.data

internal suspend fun fetchMyWellbeingCall(memberId: Int?, memberCode: String?): Result<WellbeingProfileData> =
    BriefingCoffeeApiClient.sendJson("/wellbeing/me", "GET", null, memberId, memberCode)
        .map(BriefingCoffeeParsers::parseWellbeingProfile)
