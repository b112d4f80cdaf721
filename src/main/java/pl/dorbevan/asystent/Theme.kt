/*
 * Builds the app's Material 3 theme: a Montserrat font family, a type scale made through a small
 * helper, and a light color scheme drawn from DorbevanColors. DorbevanTheme hands the scale and
 * the scheme to MaterialTheme for the content it wraps.
 */
package pl.dorbevan.asystent

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Maps four bundled font resources to weights. The type scale below uses only Normal, SemiBold and
 * Bold.
 */
val Montserrat = FontFamily(
    Font(R.font.montserrat_regular, FontWeight.Normal),
    Font(R.font.montserrat_medium, FontWeight.Medium),
    Font(R.font.montserrat_semibold, FontWeight.SemiBold),
    Font(R.font.montserrat_bold, FontWeight.Bold),
)

/**
 * Sizes and line heights are whole sp values, so t(16, 24, FontWeight.Normal) gives 16sp text on a
 * 24sp line.
 */
private fun t(size: Int, line: Int, weight: FontWeight) = TextStyle(
    fontFamily = Montserrat,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
)

/**
 * Roles not set here keep the Typography constructor's default styles, which do not use
 * Montserrat.
 */
private val DorbevanTypography = Typography(
    headlineMedium = t(24, 30, FontWeight.Bold),
    titleLarge = t(22, 28, FontWeight.Bold),
    titleMedium = t(16, 22, FontWeight.Bold),
    titleSmall = t(14, 20, FontWeight.Bold),
    bodyLarge = t(16, 24, FontWeight.Normal),
    bodyMedium = t(14, 20, FontWeight.Normal),
    bodySmall = t(12, 16, FontWeight.Normal),
    labelLarge = t(14, 20, FontWeight.SemiBold),
    labelMedium = t(12, 16, FontWeight.SemiBold),
    labelSmall = t(12, 16, FontWeight.SemiBold),
)

/**
 * Roles not listed keep lightColorScheme defaults, and surfaceVariant reuses the background color
 * rather than a separate tint.
 */
private val DorbevanScheme = lightColorScheme(
    primary = DorbevanColors.Brand,
    onPrimary = Color.White,
    secondary = DorbevanColors.Ink,
    onSecondary = Color.White,
    background = DorbevanColors.Background,
    onBackground = DorbevanColors.Ink,
    surface = DorbevanColors.Surface,
    onSurface = DorbevanColors.Ink,
    surfaceVariant = DorbevanColors.Background,
    onSurfaceVariant = DorbevanColors.InkMuted,
    outline = DorbevanColors.Border,
    outlineVariant = DorbevanColors.Divider,
)

@Composable
fun DorbevanTheme(content: @Composable () -> Unit) {
    // The light scheme is always applied.
    MaterialTheme(colorScheme = DorbevanScheme, typography = DorbevanTypography, content = content)
}
