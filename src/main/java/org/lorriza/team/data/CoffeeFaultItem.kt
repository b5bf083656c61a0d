/*
 * Holds one reported fault, with status defaulting to "open" and an empty reporter name and
 * creation time.
 */
package org.lorriza.team.data

data class CoffeeFaultItem(
    val id: Int,
    val symptomCode: String,
    val severity: String,
    val title: String,
    val description: String? = null,
    val status: String = "open",
    val reportedByName: String = "",
    val createdAt: String = "",
)
