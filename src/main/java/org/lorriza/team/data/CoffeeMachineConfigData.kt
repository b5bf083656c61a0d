/*
 * Holds a coffee machine's configuration and status, defaulting to a ready machine with no
 * recorded check-in, checkout, maintenance or descaling.
 */
package org.lorriza.team.data

/**
 * Timestamps and actors are nullable Strings defaulting to null, so a missing record is null
 * rather than empty.
 */
data class CoffeeMachineConfigData(
    val machineModel: String = "Saeco SM6580/00 GranAroma",
    val usesAquaClean: Boolean = false,
    val status: String = "ready",
    val effectiveStatus: String = "ready",
    val lockReason: String? = null,
    val lockedBy: String? = null,
    val milkSystemMode: String = "external_locked",
    val descalingAdminOnly: Boolean = false,
    val lastCheckinAt: String? = null,
    val lastCheckinBy: String? = null,
    val lastCheckoutAt: String? = null,
    val lastCheckoutBy: String? = null,
    val lastWeeklyAt: String? = null,
    val lastMonthlyAt: String? = null,
    val lastDescalingAt: String? = null,
    val lastDescalingAgent: String? = null
)
