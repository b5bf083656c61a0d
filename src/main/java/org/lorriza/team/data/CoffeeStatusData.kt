/*
 * Groups one coffee machine status snapshot: config, three due intervals, open faults,
 * consumables, symptom specs and the maintenance admin flag.
 */
package org.lorriza.team.data

data class CoffeeStatusData(
    val isMaintenanceAdmin: Boolean,
    val config: CoffeeMachineConfigData,
    val weeklyInterval: CoffeeIntervalDue,
    val monthlyInterval: CoffeeIntervalDue,
    val descalingInterval: CoffeeIntervalDue,
    val openFaults: List<CoffeeFaultItem>,
    val consumables: List<CoffeeConsumableItem>,
    val redFlagSymptoms: List<RedFlagSymptomSpec>,
)
