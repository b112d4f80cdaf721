/*
 * Defines the app palette as fully opaque ARGB Compose colours; the Bg and Fg pairs give matching
 * background and foreground shades.
 */
package pl.dorbevan.asystent

import androidx.compose.ui.graphics.Color

// Paleta kolorów aplikacji.
object DorbevanColors {
    /**
     * Brand is also the colour of the bold OK label.
     */
    val Brand = Color(0xFFDD2629)
    val BrandStrong = Color(0xFFBF1F24)
    val Ink = Color(0xFF221E1E)             // ciemna typografia
    val InkMuted = Color(0xFF595656)
    val Surface = Color(0xFFFFFFFF)
    val Background = Color(0xFFF5F3F3)
    val Border = Color(0xFFD9D4D4)
    val Divider = Color(0xFFEEEAEA)
    val Disabled = Color(0xFFB9B3B3)
    val Ok = Color(0xFF1F7A4D)
    val NewBg = Color(0xFFE8F3EC)
    val NewFg = Color(0xFF1F5F3D)
    val CompanyBg = Color(0xFFE6EDF8)
    val CompanyFg = Color(0xFF1F3F73)
}
