/*
 * Holds one briefing request with its kind, priority, author and optional answer; a new item
 * defaults to open status.
 */
package org.lorriza.team.data

data class BriefingRequestItem(
    val id: Int,
    val kind: String,
    val priority: String,
    val title: String,
    val details: String? = null,
    val status: String = "open",
    val createdByName: String,
    val createdBySphere: String = "",
    val answerText: String? = null,
    val answeredByName: String? = null
)
