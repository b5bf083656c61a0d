/*
 * Lists library sub-tabs, each carrying only a single German title.
 */
package org.lorriza.team.ui.screens

enum class LibrarySubTab(val title: String) {
    CATALOG("Katalog & Suche"),
    COUNTER("Ausleihe / Rückgabe"),
    ACCOUNT_SERVICE("Kontoservice & Gebühr")
}
