package hu.elreno.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Brand paletta
val BrandPrimary = Color(0xFF292DC2)
val BrandSecondary = Color(0xFF0084E9)
val BrandDark = Color(0xFF091E42)        // sötét szövegszín
val BrandMuted = Color(0xFF5E6F8D)
val BrandBackground = Color(0xFFF7FAFF)

val StatusOk = Color(0xFF1F9D6B)
val StatusWarn = Color(0xFFE8950C)
val StatusError = Color(0xFFFF6262)      // piros
val StatusUnknown = Color(0xFF7B5CD6)

/**
 * Without start and end offsets, runs from BrandSecondary at top-left to BrandPrimary at
 * bottom-right of the filled area.
 */
val BrandGradient = Brush.linearGradient(
    colors = listOf(BrandSecondary, BrandPrimary)
)

// Lower-case names, as the screens import them. Their getters are renamed, since
// getBrandDark() and the like are already taken by the names above.
@get:JvmName("brandPrimary") val brandPrimary = BrandPrimary
@get:JvmName("brandSecondary") val brandSecondary = BrandSecondary
@get:JvmName("brandDark") val brandDark = BrandDark
@get:JvmName("brandMuted") val brandMuted = BrandMuted
@get:JvmName("statusOk") val statusOk = StatusOk
@get:JvmName("statusWarn") val statusWarn = StatusWarn
@get:JvmName("statusError") val statusError = StatusError
@get:JvmName("statusUnknown") val statusUnknown = StatusUnknown
@get:JvmName("brandGradient") val brandGradient = BrandGradient
