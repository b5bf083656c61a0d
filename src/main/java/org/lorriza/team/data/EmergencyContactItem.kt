/*
 * Immutable emergency contact record of four strings: two role labels, a phone number and a note.
 */
package org.lorriza.team.data

data class EmergencyContactItem(
    val roleDe: String,
    val rolePl: String,
    val phone: String,
    val note: String
)
