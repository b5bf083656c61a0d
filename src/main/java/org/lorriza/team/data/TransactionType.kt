/*
 * The four kinds of cash booking; each CashTransaction carries one.
 */
package org.lorriza.team.data

enum class TransactionType {
    SALE,
    DONATION,
    LIBRARY_FEE,
    PAYOUT
}
