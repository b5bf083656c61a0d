package org.lorriza.team.data

object CoffeeSafetyValidator {

    private val MAINTENANCE_ADMIN_SPHERES = setOf("verwaltung", "vorstand", "admin", "technik")

    private val FORBIDDEN_AGENT_REGEX = Regex(
        "(essig|zitronens[äa]ure|nur\\s*wasser|leitungswasser)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Returns true if the current user is a maintenance-admin
     * (by sphere OR by canMaintainCoffee flag)
     */
    fun isMaintenanceAdmin(sphere: String?, canMaintainCoffee: Boolean): Boolean {
        if (canMaintainCoffee) return true
        // A null sphere yields null, which is never in the set, so the result is false; trimming
        // and lowercasing let " Admin " match.
        return sphere?.trim()?.lowercase() in MAINTENANCE_ADMIN_SPHERES
    }

    /**
     * Returns true if the user's sphere allows briefing management
     */
    fun canManageBriefing(sphere: String?): Boolean {
        // Unlike isMaintenanceAdmin, the canMaintainCoffee flag grants nothing here.
        return sphere?.trim()?.lowercase() in MAINTENANCE_ADMIN_SPHERES
    }

    /**
     * Returns an error message if the descaling parameters are invalid,
     * or null if the parameters are valid.
     */
    fun validateDescaling(
        confirmRealDescaler: Boolean,
        confirmNoForbidden: Boolean,
        confirmLargeContainer: Boolean,
        agentUsed: String
    ): String? {
        // Confirmations are checked first, so their message wins even when the agent is blank.
        if (!confirmRealDescaler || !confirmNoForbidden || !confirmLargeContainer) {
            return "Alle 3 Sicherheits-Pflichtbestätigungen müssen vor dem Entkalken aktiv angehakt werden!"
        }
        
        val cleanAgent = agentUsed.trim()
        if (cleanAgent.isEmpty()) {
            return "Bitte das verwendete Entkalkungsmittel angeben (z. B. Philips/Saeco CA6700 oder Durgol)."
        }
        
        // Matches anywhere in the text, ignoring case, so "Haushaltsessig" is rejected too.
        if (FORBIDDEN_AGENT_REGEX.containsMatchIn(cleanAgent)) {
            return "STOPP! Essig, reine Zitronensäure oder reines Leitungswasser sind für die Saeco SM6580/00 verboten!"
        }
        
        return null
    }
}
