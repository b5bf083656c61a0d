/*
 * A locked period in the briefing, with its title and reason type.
 */
package org.lorriza.team.data

data class LiveBriefingLock(
    val title: String,
    val reasonType: String
)
