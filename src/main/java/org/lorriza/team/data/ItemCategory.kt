/*
 * Kiosk article groups, each with a German display label.
 */
package org.lorriza.team.data

enum class ItemCategory(val label: String) {
    HOT_DRINKS("Heißgetränke"),
    COLD_DRINKS("Kaltgetränke"),
    SNACKS("Snacks"),
    SWEETS("Süßes")
}
