/*
 * Draws a round icon button in one of the fixed diameters below, taking container and glyph colors
 * from the selected flag unless the caller passes others. When enabled is false, both colors drop
 * to alpha 0.35. A clickable Surface is built only when onClick is given; otherwise the same
 * centered icon sits in a plain Surface with no click handling.
 */
package com.fendeno.jukebox.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.fendeno.jukebox.ui.theme.Accent
import com.fendeno.jukebox.ui.theme.AccentMid
import com.fendeno.jukebox.ui.theme.AccentSoft

// Tamanhos dos discos em um lugar so.
// Nao selecionado: accentSoft + icone accent; selecionado: accentMid + icone branco.
val DiscSmall = 56.dp
val DiscBack = 64.dp
val DiscTransport = 72.dp
val DiscBadge = 80.dp
val DiscPrimary = 96.dp

/** Botao redondo: mesmo formato em qualquer cor/tamanho, so muda o glyph. */
@Composable
fun Disc(
    icon: ImageVector,
    contentDescription: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    containerColor: Color = if (selected) AccentMid else AccentSoft,
    iconColor: Color = if (selected) Color.White else Accent,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // copy(alpha) replaces the alpha rather than multiplying it, so any transparency already in a
    // passed color is lost in both states.
    val disabledAlpha = if (enabled) 1f else 0.35f
    val content: @Composable () -> Unit = {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            // The glyph is 55% of the diameter; for example, DiscPrimary at 96.dp gives 52.8.dp.
            Icon(
                icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(size * 0.55f),
                tint = iconColor.copy(alpha = disabledAlpha),
            )
        }
    }
    // Without onClick, enabled only changes the alpha.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = CircleShape,
            color = containerColor.copy(alpha = disabledAlpha),
            content = content,
        )
    } else {
        Surface(
            modifier = modifier,
            shape = CircleShape,
            color = containerColor.copy(alpha = disabledAlpha),
            content = content,
        )
    }
}
