/*
 * A colleague's reachability as the team wellbeing list shows it: mode, optional hours, preferred
 * channel, boundary note and presence.
 */
package org.lorriza.team.data

data class TeamWellbeingMember(
    val memberId: Int,
    val name: String,
    val shortCode: String,
    val sphere: String,
    val color: String,
    val checkedInNow: Boolean,
    val availabilityMode: String,
    val customHoursText: String? = null,
    val preferredChannel: String,
    val boundaryNote: String? = null
)
