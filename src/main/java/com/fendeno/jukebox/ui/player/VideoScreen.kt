package com.fendeno.jukebox.ui.player

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.fendeno.jukebox.R
import com.fendeno.jukebox.playback.PlaybackState
import com.fendeno.jukebox.ui.Disc
import com.fendeno.jukebox.ui.DiscBack
import com.fendeno.jukebox.ui.DiscPrimary
import com.fendeno.jukebox.ui.theme.Track
import kotlinx.coroutines.delay

/**
 * Full-screen video page. Attaches the given player to a PlayerView without the default Media3
 * controller; a tap toggles an overlay with back, play/pause and a seek bar, which hides itself
 * after a few seconds of playback.
 */
@UnstableApi
@Composable
fun VideoScreen(
    state: PlaybackState,
    player: Player?,
    fullscreen: Boolean,
    onExit: () -> Unit,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
) {
    // Overlay visibility + a bump counter for "touched the controls" (resets the auto-hide).
    var overlay by remember { mutableStateOf(false) }
    // Only its changes matter; the value is used solely as an effect key to restart the hide
    // timer.
    var touches by remember { mutableIntStateOf(0) }
    KeepScreenOn()
    // Hides the system bars; they are shown again on leaving unless in fullscreen.
    ImmersiveBars(restore = !fullscreen)

    // Auto-hide the controls after 3 s of playback. Each bump (a tap OR a control interaction)
    // restarts this; pausing holds them visible.
    LaunchedEffect(overlay, touches, state.isPlaying) {
        // Any change to a key cancels the pending delay and starts a fresh 3 s wait, so each bump
        // of touches pushes the hide back. While paused nothing is scheduled and the overlay stays
        // until tapped.
        if (overlay && state.isPlaying) {
            delay(3_000L)
            overlay = false
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Single TAP toggles the controls.
            .pointerInput(Unit) {
                // A tap that hides the overlay also bumps touches, but the restarted effect then
                // does nothing because overlay is false.
                detectTapGestures(onTap = {
                    overlay = !overlay
                    touches++
                })
            },
    ) {
        // With no player only the black backdrop and the overlay are drawn.
        if (player != null) {
            // Unlinked from this view on release, re-linked on every update. The video is never cropped.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The Media3 controller is turned off because the overlay below provides
                        // back, play/pause and seeking.
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                        // Set here as well as in update, so the first frame already has the player
                        // attached.
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.player = null },
                update = { it.player = player },
            )
        }

        // Controls overlay over a translucent backdrop so the icons stay legible against bright
        // video. Insets-aware so the bar/Disc stay tappable in landscape.
        AnimatedVisibility(
            visible = overlay,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
        ) {
            // Declared after the player view, so it draws above the video.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .windowInsetsPadding(WindowInsets.safeDrawing),
            ) {
                // Back — top-left, our Disc on discBack.
                Disc(
                    icon = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = stringResource(R.string.back),
                    size = DiscBack,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(16.dp),
                    onClick = onExit,
                )
                // The icon follows playWhenReady, while the hide timer follows isPlaying, so the
                // two can disagree.
                PlayPauseDisc(
                    playing = state.playWhenReady,
                    size = DiscPrimary,
                    onClick = { onPlayPause(); touches++ },
                    modifier = Modifier.align(Alignment.Center),
                )
                // Scrubber — our SeekBar at the bottom.
                SeekBar(
                    fraction = state.fraction,
                    onSeek = { onSeek(it); touches++ },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp)
                        .padding(bottom = 24.dp),
                    trackHeight = 8.dp,
                    containerHeight = 40.dp,
                    thumbSize = 28.dp,
                    // A light smoke so the stroke stays legible against bright video.
                    trackColor = Track.copy(alpha = 0.6f),
                )
            }
        }
    }
}

/** Keep the screen awake only while the video page is in the composition. */
@Composable
private fun KeepScreenOn() {
    val view = LocalView.current
    // If the view changes, the old view's flag is cleared before the new one is set.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

/**
 * Hide the status/navigation bars so the video fills the whole display. When [restore] is set,
 * the bars are shown again once the effect is disposed.
 */
@Composable
private fun ImmersiveBars(restore: Boolean) {
    val context = LocalContext.current
    val view = LocalView.current
    // Keyed on restore, so a change of fullscreen disposes with the old restore value and then
    // hides the bars again.
    DisposableEffect(view, restore) {
        // If the context is not an Activity there is no window to control, and the bars are left
        // as they are.
        val window = (context as? Activity)?.window
        if (window == null) {
            onDispose { }
        } else {
            val ctrl = WindowCompat.getInsetsController(window, view)
            // SHOW_BY_SWIPE: a swipe reveals the bars transiently, then they hide on their own.
            ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
            // restore is the value captured when this effect started.
            onDispose { if (restore) ctrl.show(WindowInsetsCompat.Type.systemBars()) }
        }
    }
}
