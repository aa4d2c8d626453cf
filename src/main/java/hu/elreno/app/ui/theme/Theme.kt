/*
 * Wraps Compose content in MaterialTheme with one fixed light color scheme built from the brand
 * and status colors.
 */
package hu.elreno.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = BrandPrimary,
    secondary = BrandSecondary,
    background = BrandBackground,
    surface = Color.White,
    onBackground = BrandDark,
    onSurface = BrandDark,
    error = StatusError,
)

@Composable
fun ElreNoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        content = content
    )
}
