/*
 * Describes one coffee consumable or spare part, with a German and a Polish name.
 */
package org.lorriza.team.data

data class CoffeeConsumableItem(
    val id: String,
    val nameDe: String,
    val namePl: String,
    val articleRef: String? = null,
    val status: String = "ok",
    val requiresMilkSystem: Boolean = false,
    val isSparePart: Boolean = false,
    val updatedBy: String? = null,
) {
    /**
     * Returns namePl only when lang is "pl" and namePl is not blank, otherwise nameDe.
     */
    fun localizedName(lang: String): String = if (lang == "pl" && namePl.isNotBlank()) namePl else nameDe
}
