/*
 * Lists briefing sub-tabs in declaration order, each with a German and a Polish label.
 */
package org.lorriza.team.ui.screens

enum class BriefingSubTab(val labelDe: String, val labelPl: String) {
    TODAY("Heute", "Dziś"),
    SHOPPING("Einkauf", "Zakupy"),
    CONTACTS("Notfälle", "Alarmowe"),
    WELLBEING("Wellbeing", "Wellbeing")
}
