/*
 * One kiosk line: an item, its quantity and the derived totals.
 */
package org.lorriza.team.data

data class CartItem(
    val item: KioskItem,
    val quantity: Int
) {
    val totalCents: Int get() = item.priceCents * quantity
    /**
     * For example, 250 cents times 3 is shown as 7.50 €, with the default locale's decimal
     * separator.
     */
    val totalEurFormatted: String get() = "%.2f €".format(totalCents / 100.0)
}
