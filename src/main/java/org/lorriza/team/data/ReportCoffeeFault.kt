/*
 * Reports a coffee machine fault by POSTing a JSON body on the IO dispatcher, then turns the reply
 * into CoffeeActionFeedback holding German and Polish instructions and the machine's lock state.
 */
package org.lorriza.team.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun reportCoffeeFault(
    memberId: Int?,
    memberCode: String?,
    symptomCode: String,
    description: String?,
    lockMachine: Boolean?
): Result<CoffeeActionFeedback> = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        put("symptom_code", symptomCode)
        // A null or blank description leaves the key out instead of sending an empty string.
        if (!description.isNullOrBlank()) put("description", description)
        // A null lockMachine omits the key entirely, so only an explicit true or false is sent.
        if (lockMachine != null) put("lock_machine", lockMachine)
    }
    // A missing or empty instruction becomes null, and a missing machine_locked reads as false.
    BriefingCoffeeApiClient.sendJson(
        path = "/coffee/faults",
        method = "POST",
        payload = payload,
        memberId = memberId,
        memberCode = memberCode
    ).map { json ->
        CoffeeActionFeedback(
            instructionDe = json.optString("instruction_de").ifEmpty { null },
            instructionPl = json.optString("instruction_pl").ifEmpty { null },
            machineLocked = json.optBoolean("machine_locked", false)
        )
    }
}
