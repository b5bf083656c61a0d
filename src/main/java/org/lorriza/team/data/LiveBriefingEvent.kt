/*
 * An event listed in the briefing: id, summary and optional start time.
 */
package org.lorriza.team.data

data class LiveBriefingEvent(
    val id: String,
    val summary: String,
    val startTime: String? = null
)
