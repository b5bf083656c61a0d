package org.lorriza.team.ui.screens

import androidx.compose.runtime.Composable

// PLACEHOLDER: to be written (Bibliothek)
@Composable
fun LibraryScreen() {
}
