/*
 * Draws a full-screen Night-coloured box that centres a large moon icon above a small, faded logo.
 * Its only input is the optional callback, which combinedClickable wires to a long press. Without
 * a callback, the box handles no clicks.
 */
package com.fendeno.jukebox.ui.admin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.fendeno.jukebox.R
import com.fendeno.jukebox.ui.theme.Night

/**
 * Pantalla nocturna a pantalla completa. Si se indica [onClick], se invoca
 * con una pulsación larga; el toque simple no hace nada.
 */
@Composable
fun NightScreen(onClick: (() -> Unit)? = null) {
    // The click modifier is added after background through then, so the branch adds gesture
    // handling without changing the size or colour set before it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Night)
            .then(
                if (onClick != null) {
                    // With indication null and its own remembered interaction source, presses show
                    // no ripple. The empty onClick is still passed because combinedClickable
                    // requires a tap handler.
                    Modifier.combinedClickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onLongClick = onClick,
                        onClick = {},
                    )
                } else {
                    // A plain Modifier leaves the chain unchanged when onClick is null.
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A null contentDescription marks the icon as decorative for accessibility services.
            Icon(
                imageVector = Icons.Rounded.Bedtime,
                contentDescription = null,
                modifier = Modifier.size(120.dp),
                tint = Color(0xFFE8DDF5),
            )

            Spacer(modifier = Modifier.height(48.dp))

            // The 48.dp logo is clipped to 12.dp rounded corners and drawn at 0.4f alpha.
            Image(
                painter = painterResource(R.drawable.logo_hub),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .alpha(0.4f),
            )
        }
    }
}
