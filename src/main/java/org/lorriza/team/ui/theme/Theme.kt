package org.lorriza.team.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Map colors to Material 3 scheme
private val LightColorScheme = lightColorScheme(
    primary = LorriZaRed,
    onPrimary = Color.White,
    primaryContainer = LorriZaCream,
    onPrimaryContainer = LorriZaDarkRed,
    secondary = AccentAmber,
    onSecondary = Color.White,
    background = LightBackground,
    onBackground = TextPrimary,
    surface = LightSurface,
    onSurface = TextPrimary,
    outline = LorriZaBorder
)

@Composable
fun LorriZaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only the light scheme exists; darkTheme does not change the colors
    // Only colorScheme is passed, so typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = LightColorScheme,
        content = content
    )
}
