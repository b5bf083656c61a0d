/*
 * Due state of a day-based interval, where daysElapsed may be null but daysRemaining may not.
 */
package org.lorriza.team.data

data class CoffeeIntervalDue(
    val intervalDays: Int,
    val daysElapsed: Int?,
    val daysRemaining: Int,
    val status: String,
    val dueDate: String? = null,
)
