/*
 * Holds a briefing task with German and optional Polish texts plus completion state.
 */
package org.lorriza.team.data

data class BriefingTaskItem(
    val id: Int,
    val titleDe: String,
    val titlePl: String?,
    val descriptionDe: String?,
    val descriptionPl: String?,
    val category: String,
    val triggerType: String,
    val triggerReason: String,
    val season: String,
    val completed: Boolean,
    val completedByCode: String? = null,
    val completedAt: String? = null
) {
    /**
     * Only "pl" with a non-blank Polish title gives Polish; any other case gives German.
     */
    fun localizedTitle(lang: String): String =
        if (lang == "pl" && !titlePl.isNullOrBlank()) titlePl else titleDe

    /**
     * Same fallback; the result is null if German is chosen and descriptionDe is null.
     */
    fun localizedDescription(lang: String): String? =
        if (lang == "pl" && !descriptionPl.isNullOrBlank()) descriptionPl else descriptionDe
}
