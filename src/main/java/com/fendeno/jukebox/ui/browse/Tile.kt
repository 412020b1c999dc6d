/*
 * Draws one browse tile for a library node, with the cover on the left and the name on the right,
 * and animates its scale, frame border and shadow from press, focus, selection and playing state.
 * Press and focus come from one interaction source that the clickable Surface feeds and the outer
 * Box reads, so the scale and focus ring follow the same input. Folders get a stacked backdrop,
 * videos a corner marker, and a playing tile a disc that pops in. The cover's root bounds go to
 * onBounds only when they change, and tileLabel splits an "artist - title" name across two lines.
 */
package com.fendeno.jukebox.ui.browse

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendeno.jukebox.R
import com.fendeno.jukebox.library.CoverAspect
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.ui.CoverImage
import com.fendeno.jukebox.ui.Disc
import com.fendeno.jukebox.ui.DiscBadge
import com.fendeno.jukebox.ui.theme.AccentMid
import com.fendeno.jukebox.ui.theme.Key
import com.fendeno.jukebox.ui.theme.Separator
import com.fendeno.jukebox.ui.theme.Teal

@Composable
fun Tile(
    node: Node,
    frame: CoverAspect,
    selected: Boolean,
    playing: Boolean,
    onTap: () -> Unit,
    onLongTap: (() -> Unit)?,
    modifier: Modifier = Modifier,
    onBounds: ((TileBounds) -> Unit)? = null,
    requester: FocusRequester? = null,
) {
    // Shared with combinedClickable below; if the clickable used its own source, pressed and
    // focused here would never change.
    val interaction = remember { MutableInteractionSource() }
    // Last bounds handed to onBounds; it starts null, so the first layout always reports.
    var bounds by remember { mutableStateOf<TileBounds?>(null) }
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()

    val scale by animateFloatAsState(
        targetValue = when {
            // Pressed is tested before selected, so pressing a selected tile shrinks it to 0.96
            // rather than growing it to 1.04.
            pressed -> 0.96f
            selected -> 1.04f
            else -> 1f
        },
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 1500f),
        label = "tileScale",
    )
    // Selected outranks playing, so a tile that is both gets the 6dp frame.
    val frameWidth by animateDpAsState(
        targetValue = when {
            selected -> 6.dp
            playing -> 3.dp
            else -> 0.dp
        },
        animationSpec = tween(150),
        label = "tileFrame",
    )
    // Here selected outranks pressed, the reverse of the scale order, so a pressed selected tile
    // shrinks but keeps its 6dp shadow; no spec is given, so the default spring applies.
    val shadow by animateDpAsState(
        targetValue = when {
            selected -> 6.dp
            pressed -> 1.dp
            else -> 2.dp
        },
        label = "tileShadow",
    )

    // Branch is tested before video, so a node flagged as both is announced as a folder.
    val kind = stringResource(
        when {
            node.isBranch -> R.string.folder
            node.isVideo -> R.string.video
            else -> R.string.song
        }
    )
    // An empty string marks "no state", and the semantics block then sets no stateDescription.
    val state = when {
        selected -> stringResource(R.string.selected)
        playing -> stringResource(R.string.playing)
        else -> ""
    }
    val shape = RoundedCornerShape(TileCorner)

    // graphicsLayer comes first, so the scale also applies to the folder stack and the focus ring
    // added after it.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(if (node.isBranch) Modifier.folderStack() else Modifier)
            .then(if (focused) Modifier.border(3.dp, Teal, RoundedCornerShape(TileCorner + 3.dp)) else Modifier)
            .semantics {
                // Joins the node name and the kind string with a comma, so each tile is announced
                // by name first.
                contentDescription = "${node.name}, $kind"
                if (state.isNotEmpty()) stateDescription = state
                role = Role.Button
            }
    ) {
        // indication is null, so a press shows only through the scale and shadow animations; the
        // frame border is added only while its animated width is above 0dp, so it disappears once
        // the width has settled at zero.
        Surface(
            shape = shape,
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = shadow,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                .combinedClickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = onTap,
                    onLongClick = onLongTap,
                )
                .then(if (frameWidth > 0.dp) Modifier.border(frameWidth, AccentMid, shape) else Modifier),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TileHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The cover is clipped to the tile's left corners; its right edge stays square against the label.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(
                            RoundedCornerShape(
                                topStart = TileCorner,
                                topEnd = 0.dp,
                                bottomEnd = 0.dp,
                                bottomStart = TileCorner,
                            )
                        )
                        .onGloballyPositioned { c ->
                            onBounds?.let { report ->
                                val b = TileBounds(
                                    c.positionInRoot(),
                                    c.size.width.toFloat(),
                                    c.size.height.toFloat(),
                                )
                                // Bounds are compared with the stored value, so layout passes that
                                // leave the cover in place do not call the callback again.
                                if (b != bounds) {
                                    bounds = b
                                    report(b)
                                }
                            }
                        },
                ) {
                    // The cover fills the row height, and its width comes from CoverImage with the
                    // given frame aspect.
                    CoverImage(node, frame, Modifier.fillMaxHeight())
                    if (node.isVideo) {
                        // Video marker in the bottom-right corner of the cover.
                        Surface(
                            shape = CircleShape,
                            color = Color.White,
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(8.dp)
                                .size(36.dp),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(Icons.Rounded.Movie, null,
                                    modifier = Modifier.size(24.dp), tint = AccentMid)
                            }
                        }
                    }
                    // The equaliser shows only when the tile is selected but not playing, so it
                    // never sits on the cover alongside the disc.
                    if (selected && !playing) {
                        EqualiserBadge(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(8.dp),
                        )
                    }
                    // The disc is scaled by 0.6 + pop × 0.4, so pop 0 gives 60% size and pop 1
                    // gives full size. It is kept outside the disc, so it stands at 0 until the
                    // tile plays and pops from there.
                    val pop by animateFloatAsState(
                        targetValue = if (playing) 1f else 0f,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = 400f),
                        label = "badgePop",
                    )
                    // The pop animation keeps running even when the tile is not playing, so its
                    // value is already 0 when playback starts and the disc grows from 60%.
                    if (playing) {
                        // The folder glyph is tested first, so a playing folder shows MoreHoriz
                        // even when selected, and Replay appears only for selected non-folder
                        // nodes.
                        val glyph = when {
                            node.isBranch -> Icons.Rounded.MoreHoriz
                            selected -> Icons.Rounded.Replay
                            else -> Icons.Rounded.PlayArrow
                        }
                        // A portrait cover gets three quarters of DiscBadge, so a 64dp badge would
                        // shrink to 48dp.
                        Disc(
                            glyph,
                            null,
                            if (frame == CoverAspect.Portrait) DiscBadge * 3 / 4 else DiscBadge,
                            Modifier
                                .align(Alignment.Center)
                                .graphicsLayer { scaleX = 0.6f + pop * 0.4f; scaleY = 0.6f + pop * 0.4f },
                            true,
                        )
                    }
                }

                // The RowScope is passed explicitly because Label needs Modifier.weight, which
                // exists only inside a Row.
                Label(this, node.name)
            }
        }
    }
}

@Composable
private fun Label(scope: RowScope, text: String) {
    // weight(1f) lets the label take whatever width the cover leaves in the row.
    with(scope) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // A label longer than four lines is cut off with an ellipsis; tileLabel may use up the
            // first line break.
            Text(
                text = tileLabel(text),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 25.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
        }
    }
}

/**
 * Draws two rounded panels offset behind a folder tile so it reads as a stack.
 */
private fun Modifier.folderStack(): Modifier = drawBehind {
    // Both panels reuse the tile's own size and corner radius, so only their offset separates them
    // from the tile.
    val corner = CornerRadius(TileCorner.toPx(), TileCorner.toPx())
    // The Separator panel is drawn first and furthest out, at 8dp right and down, so the Key panel
    // at 4dp paints over it. Both reach past the tile's bottom and right edges, outside its layout
    // bounds.
    drawRoundRect(Separator, Offset(8.dp.toPx(), 8.dp.toPx()), size, corner)
    drawRoundRect(Key, Offset(4.dp.toPx(), 4.dp.toPx()), size, corner)
}

/**
 * The tile's corner radius; the cover clip, the focus ring (plus 3dp) and the folder panels all
 * derive from it.
 */
val TileCorner: Dp = 20.dp

/**
 * A fixed row height, so the cover's fillMaxHeight and the label's line limit work within 120dp.
 */
val TileHeight: Dp = 120.dp

/**
 * Tile display labels break at a " - " separator to show independent artist/title lines, falling back to
 * the raw string otherwise
 */
fun tileLabel(name: String): String = name.split(" - ", limit = 2).let {
    // With limit 2, only the first separator breaks the line and any later ones become spaces: "A
    // - B - C" splits into ["A", "B - C"] and gives "A\nB C". A name with no separator, including
    // an empty one, gives a single element and is returned unchanged.
    if (it.size == 1) name else "${it[0]}\n${it[1].replace(" - ", " ")}"
}
