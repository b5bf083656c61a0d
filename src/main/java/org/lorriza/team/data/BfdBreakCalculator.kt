/*
 * Break rule: 45 minutes above 540 gross, 30 above 360, else none; the sphere check trims and
 * ignores case.
 */
package org.lorriza.team.data

object BfdBreakCalculator {
    fun requiredBreakMinutes(grossMinutes: Int): Int = when {
        grossMinutes > 9 * 60 -> 45
        grossMinutes > 6 * 60 -> 30
        else -> 0
    }

    fun isBfdSphere(sphere: String?): Boolean = sphere.orEmpty().trim().lowercase() == "bfd"
}
