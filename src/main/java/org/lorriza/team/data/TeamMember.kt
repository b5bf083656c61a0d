/*
 * A team member with sphere, color and coffee-maintenance permission.
 */
package org.lorriza.team.data

data class TeamMember(
    val id: Int,
    val name: String,
    val shortCode: String?,
    val color: String,
    val email: String?,
    val sphere: String,
    val canMaintainCoffee: Boolean
)
