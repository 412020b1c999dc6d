/*
 * Renders a full-screen player for the current track of a PlaybackState. NowPlayingScreen measures
 * the space left after safe-drawing insets and picks a row or a column layout. Either layout holds
 * an Artwork and a Controls block, and the collapse Disc is declared last so it draws above both.
 * Artwork reports a long downward drag through onCollapse, and Controls turns state fields into
 * the title, seek bar, time labels and transport buttons. User actions leave only through the
 * callback parameters; nothing here changes the playback state itself.
 */
package com.fendeno.jukebox.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendeno.jukebox.R
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.playback.PlaybackState
import com.fendeno.jukebox.ui.CoverImage
import com.fendeno.jukebox.ui.Disc
import com.fendeno.jukebox.ui.DiscBack
import com.fendeno.jukebox.ui.DiscPrimary
import com.fendeno.jukebox.ui.DiscTransport
import com.fendeno.jukebox.ui.formatTime
import com.fendeno.jukebox.ui.ratio

/** The "now playing" experience.
 *
 * Portrait: artwork at the top, seek bar + transport right under
 * it. Landscape: two-column layout (artwork left, controls right).
 * Artwork fills the available space while keeping the original
 * aspect ratio.
 */
@Composable
fun NowPlayingScreen(
  state: PlaybackState,
  onCollapse: () -> Unit,
  onPlayPause: () -> Unit,
  onPrev: () -> Unit,
  onNext: () -> Unit,
  onSeek: (Float) -> Unit,
  modifier: Modifier = Modifier,
) {
  // With no current node the function returns before emitting any layout, so neither the artwork
  // nor the controls appear.
  val node = state.current ?: return
  BoxWithConstraints(
    modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .windowInsetsPadding(WindowInsets.safeDrawing)
  ) {
    // Compares the constrained size after insets; a square area counts as portrait.
    val landscape = maxWidth > maxHeight
    if (landscape) {
      Row(
        Modifier.fillMaxSize().padding(24.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The 0.55 and 0.45 weights split the row width left after padding and the spacer; on a
        // 1000 dp width that leaves 928 dp, so 510.4 dp for artwork and 417.6 dp for controls.
        Box(
          Modifier.weight(0.55f).fillMaxHeight(),
          contentAlignment = Alignment.Center,
        ) {
          // Artwork gets 85% of the box height and is centred, leaving space above and below it.
          Artwork(node, onCollapse, Modifier.fillMaxHeight(0.85f))
        }
        Spacer(Modifier.width(24.dp))
        Controls(
          state, node, onPlayPause, onPrev, onNext, onSeek,
          Modifier.weight(0.45f),
        )
      }
    } else {
      Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // Fixed 64 dp gap above the artwork, on top of the column's 24 dp padding, keeps it below
        // the top edge where the collapse Disc is placed.
        Spacer(Modifier.height(40.dp + 24.dp))
        // As the only weighted child, this box takes all the height left after the spacers and
        // Controls are measured; the 0.6 value alone does not cap it at 60%.
        Box(
          Modifier.weight(0.6f).fillMaxWidth(),
          contentAlignment = Alignment.Center,
        ) {
          // Fills the box height, and aspectRatio then derives the width from the cover ratio
          // within the box constraints.
          Artwork(node, onCollapse, Modifier.fillMaxHeight())
        }
        Spacer(Modifier.height(24.dp))
        Controls(
          state, node, onPlayPause, onPrev, onNext, onSeek,
          Modifier.fillMaxWidth(),
        )
      }
    }

    // Floating "collapse" button in the top-left of the whole screen
    // (both portrait and landscape).
    Disc(
      icon = Icons.Rounded.ExpandMore,
      contentDescription = stringResource(R.string.close_player),
      size = DiscBack,
      onClick = onCollapse,
      modifier = Modifier
        .align(Alignment.TopStart)
        .padding(8.dp),
    )
  }
}

/** The artwork, sized to its source aspect ratio. Dragging it down far
 * enough collapses the player. */
@Composable
private fun Artwork(
  node: Node,
  onCollapse: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Net vertical drag in pixels, reset when a drag starts; collapse
  // triggers on release once it is past the threshold.
  var pulled = 0f
  // Converted to pixels at each drag end, so the distance follows screen density; at density 2.0
  // the drag must exceed 240 px.
  val threshold = 120.dp
  Surface(
    modifier = modifier
      .aspectRatio(node.coverAspect.ratio())
      .pointerInput(onCollapse) {
        // Downward motion gives positive amounts and upward motion negative ones, so dragging down
        // 150 dp and back up 50 dp nets 100 dp and does not collapse.
        detectVerticalDragGestures(
          onDragStart = { pulled = 0f },
          onDragEnd = { if (pulled > threshold.toPx()) onCollapse() },
          onVerticalDrag = { _, amount -> pulled += amount },
        )
      },
    shape = RoundedCornerShape(24.dp),
    shadowElevation = 12.dp,
  ) {
    // Clipped with the same 24 dp shape as the Surface so the image corners match the rounded
    // card.
    CoverImage(
      node,
      node.coverAspect,
      modifier = Modifier.clip(RoundedCornerShape(24.dp)),
    )
  }
}

/**
 * Stacks folder name, track title, seek bar, time labels and transport buttons in one centred
 * column capped at 640 dp wide.
 */
@Composable
private fun Controls(
  state: PlaybackState,
  node: Node,
  onPlayPause: () -> Unit,
  onPrev: () -> Unit,
  onNext: () -> Unit,
  onSeek: (Float) -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier.widthIn(max = 640.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Top,
  ) {
    // The folder line and its spacer appear only when state has a folder, so the title moves up
    // when it is null.
    state.folder?.let { folder ->
      Text(
        folder.name,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        fontSize = 18.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Spacer(Modifier.height(4.dp))
    }
    // The title wraps to at most three lines, then ends with an ellipsis.
    Text(
      node.name,
      color = MaterialTheme.colorScheme.onSurface,
      fontSize = 28.sp,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
      lineHeight = 34.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 3,
    )

    Spacer(Modifier.height(24.dp))

    // The seek bar receives state.fraction for display, and onSeek is passed through unchanged.
    SeekBar(
      fraction = state.fraction,
      onSeek = onSeek,
      trackHeight = 12.dp,
      thumbSize = 28.dp,
      modifier = Modifier.padding(horizontal = 16.dp),
    )

    // Uses the same 16 dp horizontal padding as the seek bar, so elapsed time lines up with the
    // left end of the track and duration with the right end.
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 16.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      Text(
        formatTime(state.positionMs),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 16.sp,
      )
      Text(
        formatTime(state.durationMs),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 16.sp,
      )
    }

    Spacer(Modifier.height(24.dp))
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
      // Enabled when a previous item exists or playback is past 3 s; at 3,500 ms on the first item
      // it is enabled, at exactly 3,000 ms it is not.
      Disc(
        icon = Icons.Rounded.SkipPrevious,
        contentDescription = stringResource(R.string.previous),
        size = DiscTransport,
        enabled = state.hasPrev || state.positionMs > 3_000L,
        onClick = onPrev,
      )
      // Play/pause uses the DiscPrimary size rather than DiscTransport and takes playWhenReady as
      // its state.
      PlayPauseDisc(state.playWhenReady, DiscPrimary, onPlayPause)
      // Unlike previous, next depends only on hasNext, with no position check.
      Disc(
        icon = Icons.Rounded.SkipNext,
        contentDescription = stringResource(R.string.next),
        size = DiscTransport,
        enabled = state.hasNext,
        onClick = onNext,
      )
    }
  }
}
