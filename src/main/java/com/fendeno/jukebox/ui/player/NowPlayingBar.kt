/*
 * Draws a bottom playback bar for the track held in PlaybackState: a seek bar on top, then a row
 * with cover art and name, a play/pause disc and a stop disc. NowPlayingBar reads state.current,
 * state.fraction and state.playWhenReady and sends every user action out through its callbacks,
 * keeping no state of its own. PlayPauseDisc crossfades between the play and pause icons whenever
 * its flag changes.
 */
package com.fendeno.jukebox.ui.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendeno.jukebox.R
import com.fendeno.jukebox.library.CoverAspect
import com.fendeno.jukebox.playback.PlaybackState
import com.fendeno.jukebox.ui.CoverImage
import com.fendeno.jukebox.ui.Disc
import com.fendeno.jukebox.ui.DiscSmall
import com.fendeno.jukebox.ui.DiscTransport
import com.fendeno.jukebox.ui.theme.Bar

/**
 * The control row under the seek bar gets this height minus 24.dp, so 96.dp gives a 72.dp row; the
 * navigation-bar spacer adds its inset below that, so the drawn bar can be taller than this value.
 */
val NowPlayingBarHeight = 96.dp

@Composable
fun NowPlayingBar(
    state: PlaybackState,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onSeek: (Float) -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is shown while no track is loaded.
    val current = state.current ?: return
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val openDescription = stringResource(R.string.open_player)
    Surface(
        modifier = modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = Bar,
        shadowElevation = 8.dp
    ) {
        Column {
            // The seek bar is inset 24.dp on each side and passes each seek Float to onSeek
            // unchanged.
            SeekBar(
                fraction = state.fraction,
                onSeek = onSeek,
                modifier = Modifier.padding(horizontal = 24.dp),
                thumbSize = 6.dp
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(NowPlayingBarHeight - 24.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives this clickable group all the width left after the two discs and
                // their spacers, so a long name wraps to two lines and then ellipsizes instead of
                // pushing the controls off the row.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onOpen)
                        .semantics { contentDescription = openDescription },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clipping the Box rounds the cover's corners to 12.dp; the image is sized to
                    // fill the same 64.dp square.
                    Box(modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp))) {
                        CoverImage(node = current, frame = CoverAspect.Square, modifier = Modifier.size(64.dp))
                    }
                    Spacer(Modifier.width(16.dp))
                    Text(
                        text = current.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 22.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.width(16.dp))
                // The icon follows state.playWhenReady; the bar only forwards the click to
                // onPlayPause and never flips that flag itself.
                PlayPauseDisc(
                    playing = state.playWhenReady,
                    size = DiscTransport,
                    onClick = onPlayPause
                )
                Spacer(Modifier.width(12.dp))
                Disc(icon = Icons.Rounded.Close, contentDescription = stringResource(R.string.stop), size = DiscSmall, onClick = onStop)
            }
            // Adds space equal to the navigation bar inset, so the surface reaches the screen
            // bottom while the controls stay above the system navigation.
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }
}

@Composable
fun PlayPauseDisc(
    playing: Boolean,
    size: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The description is resolved from the target state outside AnimatedContent, so during the
    // crossfade both the outgoing and incoming discs announce the new action.
    val description = stringResource(if (playing) R.string.pause else R.string.play)
    // Each change of playing fades the old disc out and the new one in at the same time over 150
    // ms; the icon comes from isPlaying, the state that each content slot was created for.
    AnimatedContent(
        targetState = playing,
        modifier = modifier,
        transitionSpec = { fadeIn(tween(150)) togetherWith fadeOut(tween(150)) },
        label = "playPause"
    ) { isPlaying ->
        Disc(
            icon = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            contentDescription = description,
            size = size,
            selected = true,
            onClick = onClick
        )
    }
}
