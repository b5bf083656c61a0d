/*
 * Provides a fixed list of six seed KioskItem values covering all four categories.
 */
package org.lorriza.team.data

/** The articles an empty database starts with. */
object DefaultKioskData {
    /**
     * Arguments after the category are positional: unit, then price and cost in cents, so Kaffee
     * sells for 150 and costs 40. Coffee and tea skip inventory and keep stockQuantity 0.
     */
    val items: List<KioskItem> = listOf(
        KioskItem("kaffee", "Kaffee", ItemCategory.HOT_DRINKS, "Tasse", 150, 40, icon = "☕", trackInventory = false),
        KioskItem("tee", "Tee", ItemCategory.HOT_DRINKS, "Tasse", 120, 20, icon = "🍵", trackInventory = false),
        KioskItem("wasser", "Mineralwasser 0,5 l", ItemCategory.COLD_DRINKS, "Flasche", 100, 35, barcode = "4001234500011", icon = "💧", stockQuantity = 24),
        KioskItem("apfelschorle", "Apfelschorle 0,5 l", ItemCategory.COLD_DRINKS, "Flasche", 150, 55, barcode = "4001234500028", icon = "🍎", stockQuantity = 12),
        KioskItem("kuchen", "Kuchen", ItemCategory.SWEETS, "Stück", 200, 80, icon = "🍰", stockQuantity = 8),
        KioskItem("brezel", "Brezel", ItemCategory.SNACKS, "Stk", 120, 45, icon = "🥨", stockQuantity = 10)
    )
}
