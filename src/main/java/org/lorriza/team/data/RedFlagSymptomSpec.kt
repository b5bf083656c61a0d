/*
 * Describes one red-flag symptom, with German and Polish titles and instructions.
 */
package org.lorriza.team.data

/**
 * As a data class, equality compares all seven fields, code included.
 */
data class RedFlagSymptomSpec(
    val code: String,
    val titleDe: String,
    val titlePl: String,
    val severity: String,
    val autoLockRecommended: Boolean,
    val instructionDe: String,
    val instructionPl: String,
)
