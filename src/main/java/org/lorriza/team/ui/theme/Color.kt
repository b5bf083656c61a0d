package org.lorriza.team.ui.theme

import androidx.compose.ui.graphics.Color

// --- Corporate Colors ---
val LorriZaRed = Color(0xFF8B1E2D)
val LorriZaDarkRed = Color(0xFF66121E)
val LorriZaCream = Color(0xFFFAF5EB)
val LorriZaDark = Color(0xFF1D1B1A)
val LorriZaBorder = Color(0xFFE2D8CC)

// --- Accent Colors ---
val AccentAmber = Color(0xFFD97706)
val AccentGreen = Color(0xFF16A34A)
val AccentBlue = Color(0xFF2563EB)

val LightBackground = Color(0xFFF9F7F4)
val LightSurface = Color(0xFFFFFFFF)
val TextPrimary = Color(0xFF1F2937)
val TextSecondary = Color(0xFF6B7280)

/**
 * Parse HEX color string to Compose Color.
 * Supports: "#RRGGBB", "#AARRGGBB", "RRGGBB" (without #).
 * Up to six digits get a fully opaque alpha; blank or invalid input yields [defaultColor].
 */
fun parseHexColor(colorStr: String?, defaultColor: Color = LorriZaRed): Color {
    if (colorStr.isNullOrBlank()) return defaultColor
    return try {
        val clean = colorStr.trim().removePrefix("#")
        val colorLong = clean.toLong(16)
        // Six or fewer digits carry no alpha, so 0xFF000000 is OR'd in ("1E2D" becomes
        // 0xFF001E2D); eight digits keep their own alpha. Non-hex text or a bare "#" throws and
        // falls back.
        if (clean.length <= 6) Color(0xFF000000 or colorLong) else Color(colorLong)
    } catch (e: Exception) { defaultColor }
}
