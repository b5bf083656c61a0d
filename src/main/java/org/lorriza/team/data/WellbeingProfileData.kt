/*
 * Holds one member's wellbeing settings; only memberId must be given, and every other field has a
 * default.
 */
package org.lorriza.team.data

data class WellbeingProfileData(
    val memberId: Int?,
    val availabilityMode: String = "shifts_only",
    val customHoursText: String? = null,
    val preferredChannel: String = "portal",
    val boundaryNote: String? = null,
    val checklistProgress: Map<String, Boolean> = emptyMap()
)
