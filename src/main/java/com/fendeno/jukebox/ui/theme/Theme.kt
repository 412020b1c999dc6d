/*
 * Holds the app's fixed colours, corner shapes and light Material colour scheme, and PlayerTheme
 * applies them through MaterialTheme to any content it wraps. The colour constants are public, and
 * Ink is also used for the initials on light placeholder tiles. PlayerTheme always uses the light
 * scheme, whatever the system setting.
 */
package com.fendeno.jukebox.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Changing Ink also changes the initial colour on the light placeholder tiles.
 */
val Ink = Color(0xFF2C2C36)
val Page = Color(0xFFF4F4F0)
val Bar = Color(0xFFE7E7EC)
val Key = Color(0xFFDFDFE8)
val Track = Color(0xFFD3D3DD)
val Separator = Color(0xFFCCCCD6)
val Accent = Color(0xFF5B3A9C)
val AccentMid = Color(0xFF8C6FD0)
val AccentSoft = Color(0xFFEAE3F8)
/**
 * Same value as one TilePalette colour, but a separate constant, so editing one leaves the other
 * unchanged.
 */
val Teal = Color(0xFF4EC5C1)
val Danger = Color(0xFFD64545)
val Night = Color(0xFF1B1730)

/**
 * Any role not set here keeps lightColorScheme's default.
 */
private val LightColors =
    lightColorScheme(
        primary = Accent,
        onPrimary = Color.White,
        primaryContainer = AccentSoft,
        onPrimaryContainer = Color(0xFF250A4E),
        secondary = Teal,
        onSecondary = Color.White,
        background = Page,
        onBackground = Ink,
        surface = Page,
        onSurface = Ink,
        surfaceVariant = Bar,
        onSurfaceVariant = Color(0xFF5E5E6C),
        error = Danger,
        onError = Color.White,
        outline = Color(0xFF9A9AA6),
        outlineVariant = Separator,
        // The two highest surface containers take the key and track greys.
        surfaceContainerHigh = Key,
        surfaceContainerHighest = Track,
    )

/**
 * Corner radii rise from 8dp to 28dp, and each component takes the size matching its shape role.
 */
private val PlayerShapes =
    Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(20.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(28.dp),
    )

@Composable
fun PlayerTheme(content: @Composable () -> Unit) {
    // Typography() keeps Material 3's default text styles.
    MaterialTheme(
        colorScheme = LightColors,
        shapes = PlayerShapes,
        typography = Typography(),
        content = content,
    )
}
