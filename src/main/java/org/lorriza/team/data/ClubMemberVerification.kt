/*
 * A club member's name and number, with the count of free coffees left.
 */
package org.lorriza.team.data

data class ClubMemberVerification(
    val name: String,
    val memberNumber: String,
    val freeCoffeesRemaining: Int
)
