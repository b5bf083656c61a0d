/*
 * Turns a JSON object into feedback flags and optional German and Polish instruction texts.
 */
package org.lorriza.team.data

import org.json.JSONObject

/** What the portal answers to a coffee check-in, check-out or fault report. */
data class CoffeeActionFeedback(
    val warningDescaling: Boolean = false,
    val openFaultDialog: Boolean = false,
    val instructionDe: String? = null,
    val instructionPl: String? = null,
    val machineLocked: Boolean = false
)

/**
 * Absent keys give the defaults: false for each flag, and optString's empty string becomes null
 * for the instructions, so a blank instruction and a missing one look the same.
 */
fun parseCoffeeFeedback(json: JSONObject): CoffeeActionFeedback =
    CoffeeActionFeedback(
        warningDescaling = json.optBoolean("warning_descaling", false),
        openFaultDialog = json.optBoolean("open_fault_dialog", false),
        instructionDe = json.optString("instruction_de").ifEmpty { null },
        instructionPl = json.optString("instruction_pl").ifEmpty { null },
        machineLocked = json.optBoolean("machine_locked", false)
    )
