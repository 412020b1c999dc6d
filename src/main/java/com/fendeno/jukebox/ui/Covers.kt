package com.fendeno.jukebox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.fendeno.jukebox.library.CoverAspect
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.ui.theme.PlaceholderCover
import com.fendeno.jukebox.ui.theme.tileColor

/** Width-to-height ratio of the aspect. */
fun CoverAspect.ratio(): Float = when (this) {
  CoverAspect.Square -> 1f
  // A 300-wide frame is 450 tall in portrait and about 169 tall in landscape.
  CoverAspect.Portrait -> 2f / 3f
  CoverAspect.Landscape -> 16f / 9f
}

@Composable
fun CoverImage(node: Node, frame: CoverAspect, modifier: Modifier = Modifier) {
  val url = node.cover
  // Without a cover URL the placeholder still takes the frame's aspect, so it lines up with tiles
  // that have art.
  if (url == null) {
    PlaceholderCover(
      name = node.name,
      modifier = modifier.aspectRatio(frame.ratio()),
    )
    return
  }
  // When the art's own aspect matches the frame it is cropped edge to edge;
  // otherwise the whole image is fitted inside a faintly tinted box.
  val matches = node.coverAspect == frame
  // With Crop the image covers the full-colour box. With Fit, the 18% tint shows around it.
  val box = if (matches) tileColor(node.name) else tileColor(node.name).copy(alpha = 0.18f)

  Box(
    modifier = modifier.aspectRatio(frame.ratio()).background(box),
    contentAlignment = Alignment.TopStart,
  ) {
    AsyncImage(
      model = url,
      contentDescription = null,
      contentScale = if (matches) ContentScale.Crop else ContentScale.Fit,
      modifier = Modifier.fillMaxSize(),
    )
  }
}
