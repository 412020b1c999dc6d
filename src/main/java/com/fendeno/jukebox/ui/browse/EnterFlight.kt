package com.fendeno.jukebox.ui.browse

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.fendeno.jukebox.library.CoverAspect
import com.fendeno.jukebox.ui.CoverImage
import kotlin.math.roundToInt

/** Easing used for the flight animation. */
private val Ease = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)

/** Draws the cover clone of the current flight, moving and resizing it from its start bounds to its target bounds. */
@Composable
fun EnterFlightOverlay(controller: FlightController) {
    val flight = controller.flight ?: return
    val target = flight.to

    // Drive the flight to its end, then land it.
    LaunchedEffect(flight, target) {
        // The effect is keyed on target, so it restarts once the target bounds arrive; until then
        // it must neither animate nor land.
        if (target == null) return@LaunchedEffect
        flight.progress.animateTo(1f, tween(280, easing = Ease))
        controller.land()
    }

    // Nothing to draw until the target bounds are known.
    if (target == null) return

    // Reading progress here recomposes the overlay on every animation frame. Bounds are in pixels
    // and are converted to dp below.
    val t = flight.progress.value
    val density = LocalDensity.current
    val left = lerp(flight.from.position.x, target.position.x, t)
    val top = lerp(flight.from.position.y, target.position.y, t)
    val width = lerp(flight.from.width, target.width, t)
    val height = lerp(flight.from.height, target.height, t)
    val corner = lerp(TileCorner.value, 12f, t).dp

    with(density) {
        Box(
            modifier = Modifier
                .offset { IntOffset(left.roundToInt(), top.roundToInt()) }
                .size(width = width.toDp(), height = height.toDp())
                .clip(RoundedCornerShape(corner)),
        ) {
            // The image is sized to match the box, so the rounded clip cuts the cover itself.
            CoverImage(flight.node, CoverAspect.Square, Modifier.size(width.toDp(), height.toDp()))
        }
    }
}

/**
 * Linear blend where t of 0 gives start and 1 gives end, e.g. lerp(100f, 300f, 0.25f) is 150f.
 */
private fun lerp(start: Float, end: Float, t: Float): Float = start + (end - start) * t
