package org.lorriza.team.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Platform context holder; defaults to null.
 */
val LocalContext: ProvidableCompositionLocal<Any?> = compositionLocalOf { null }
