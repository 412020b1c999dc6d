package com.fendeno.jukebox.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fendeno.jukebox.ui.theme.AccentMid
import com.fendeno.jukebox.ui.theme.Track

/**
 * The seek bar: a pill track, an accent fill to the playhead, and an accent dot thumb. The fill width,
 * thumb position and the drag preview all derive from one shown-fraction (the drag preview while
 * scrubbing, otherwise the live [fraction]). Tap or drag maps the pointer x to a 0..1 fraction and
 * calls [onSeek]; while dragging, the bar tracks the finger without committing until release.
 *
 * [trackHeight] is the pill's bar thickness in Dp. [containerHeight] is the tap/drag touch box Dp.
 * [thumbSize] 0 hides the thumb; below 20dp the thumb is only drawn while dragging. The `semantics`
 * contentDescription lives on the container so it is exposed to accessibility.
 */
@Composable
fun SeekBar(
    fraction: Float,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    trackHeight: Dp = 8.dp,
    containerHeight: Dp = 32.dp,
    thumbSize: Dp = 28.dp,
    accentColor: Color = AccentMid,
    trackColor: Color = Track,
    contentDescription: String? = null,
) {
    // dragFraction keeps its last value after a drag, but it is only read while dragging is true.
    var dragging by remember { mutableStateOf(false) }
    var dragFraction by remember { mutableFloatStateOf(0f) }
    // Single source of truth for the drawn fill and thumb: the drag preview while scrubbing, otherwise
    // the live fraction. The fill and thumb below both read this, so they stay in step.
    val shownFraction = if (dragging) dragFraction else fraction
    val containerModifier = modifier
        .fillMaxWidth()
        .height(containerHeight)
        .then(
            // Expose the seek bar to accessibility only when a description is given.
            if (contentDescription != null) Modifier.semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
            } else {
                Modifier
            },
        )
        .pointerInput(onSeek) {
            detectTapGestures { position ->
                onSeek((position.x / size.width).coerceIn(0f, 1f))
            }
        }
        .pointerInput(onSeek) {
            // Drag and tap are separate detectors: a tap seeks at once, while a drag seeks only on
            // release. Keying both on onSeek restarts them when the callback changes, so a stale
            // callback is never called.
            detectHorizontalDragGestures(
                // Touch-down: begin the scrub and show the touched fraction.
                onDragStart = { position ->
                    dragging = true
                    dragFraction = (position.x / size.width).coerceIn(0f, 1f)
                },
                // Lift: commit the seek through onSeek once, then release the preview back to the
                // live fraction.
                onDragEnd = {
                    dragging = false
                    onSeek(dragFraction)
                },
                onDragCancel = { dragging = false },
                // Mid-scrub: move the preview only; onSeek is not called per movement.
                onHorizontalDrag = { change, _ ->
                    dragFraction = (change.position.x / size.width).coerceIn(0f, 1f)
                },
            )
        }

    // The Canvas shares the gesture modifier, so the drawn width is the same width the pointer x
    // is divided by.
    Canvas(containerModifier) {
        val barHeight = trackHeight.toPx()
        // This centres the bar vertically, for example (32dp - 8dp) / 2 = 12dp from the top.
        val barTop = (size.height - barHeight) / 2f
        // A radius of half the bar height makes both ends semicircles.
        val corner = CornerRadius(barHeight / 2f, barHeight / 2f)
        // Pill track across the full width.
        drawRoundRect(
            color = trackColor,
            topLeft = Offset(0f, barTop),
            size = Size(width = size.width, height = barHeight),
            cornerRadius = corner,
        )
        // Accent progress fill from the start to the shown fraction (drag preview or live value).
        val fillWidth = size.width * shownFraction
        // fraction is not clamped here; only a zero or negative fill width is skipped, so nothing
        // is drawn at the start of the track.
        if (fillWidth > 0f) {
            drawRoundRect(
                color = accentColor,
                topLeft = Offset(0f, barTop),
                size = Size(width = fillWidth, height = barHeight),
                cornerRadius = corner,
            )
        }
        // Accent playhead dot, centred on the shown fraction (same drawn value as the fill above),
        // clamped to the bar bounds, vertically centred. Skipped when thumbSize is 0, and for thumbs
        // smaller than 20dp unless dragging.
        val thumbRadius = thumbSize.toPx() / 2f
        if (thumbRadius > 0f && (dragging || thumbSize >= 20.dp)) {
            // The dot's centre is clamped to [thumbRadius, width - thumbRadius] so it never
            // overhangs either end; with a 28dp thumb it sits at 14dp even at fraction 0. This
            // needs the bar to be at least thumbSize wide, since coerceIn throws when its range is
            // empty.
            val thumbX = fillWidth.coerceIn(thumbRadius, size.width - thumbRadius)
            drawCircle(
                color = accentColor,
                radius = thumbRadius,
                center = Offset(thumbX, size.height / 2f),
            )
        }
    }
}
