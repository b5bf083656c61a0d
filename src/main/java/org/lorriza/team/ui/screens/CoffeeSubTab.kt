/*
 * Lists coffee sub-tabs in declaration order with German and Polish labels, several of which are
 * identical in both languages.
 */
package org.lorriza.team.ui.screens

enum class CoffeeSubTab(val labelDe: String, val labelPl: String) {
    CHECKIN("Check-In", "Check-In"),
    CHECKOUT("Check-Out", "Check-Out"),
    MAINTENANCE("Wartung", "Konserwacja"),
    DESCALING("Entkalken", "Odkamienianie"),
    CONSUMABLES("Vorrat", "Zapasy"),
    ADMIN("Admin", "Admin")
}
