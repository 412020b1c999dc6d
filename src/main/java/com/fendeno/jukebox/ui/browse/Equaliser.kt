/*
 * Draws a round accent badge holding three vertical bars that bounce out of phase while active and
 * rest at half height otherwise; one infinite transition drives three float animations that the
 * canvas reads on each draw.
 */
package com.fendeno.jukebox.ui.browse

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fendeno.jukebox.ui.theme.AccentMid

/** Badge with three bouncing bars on an accent disc. */
@Composable
fun EqualiserBadge(modifier: Modifier = Modifier, active: Boolean = true) {
    val transition = rememberInfiniteTransition(label = "eq")
    // Each bar moves between 30% and full height over 600 ms and back; bar i starts i × 150 ms
    // late, so at 0, 150 and 300 ms.
    val bars = (0 until 3).map { i ->
        transition.animateFloat(
            initialValue = 0.3f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(600, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
                initialStartOffset = StartOffset(i * 150),
            ),
            label = "bar$i",
        )
    }

    Surface(
        modifier = modifier.size(36.dp),
        shape = CircleShape,
        color = AccentMid,
    ) {
        Canvas(modifier = Modifier.padding(9.dp)) {
            // Width splits into five slots, with bars in slots 0, 2 and 4: the 18 dp canvas left
            // inside 9 dp padding gives 3.6 dp bars at x 0, 7.2 and 14.4.
            val barWidth = size.width / 5f
            for (i in 0 until 3) {
                // Bars are anchored at the bottom edge and grow upward.
                val height = size.height * if (active) bars[i].value else 0.5f
                drawRect(
                    color = Color.White,
                    topLeft = Offset(i * 2 * barWidth, size.height - height),
                    size = Size(barWidth, height),
                )
            }
        }
    }
}
