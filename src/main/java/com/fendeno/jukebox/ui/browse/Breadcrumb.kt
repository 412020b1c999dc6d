package com.fendeno.jukebox.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fendeno.jukebox.library.CoverAspect
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.ui.CoverImage

/**
 * The folders from the library root down to the current one. An earlier folder jumps back with its
 * depth; the current folder's cover is where an entering card lands, hidden while it flies.
 */
@Composable
fun Breadcrumb(
    nodes: List<Node>,
    onJump: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onCoverBounds: (TileBounds) -> Unit,
    hideCover: Boolean,
) {
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        nodes.forEachIndexed { depth, node ->
            if (depth < nodes.size - 1) {
                Text(
                    node.name,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { onJump(depth) }.padding(12.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                )
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
            } else {
                Box(
                    Modifier.size(48.dp).alpha(if (hideCover) 0f else 1f).clip(RoundedCornerShape(12.dp))
                        .onGloballyPositioned { c ->
                            onCoverBounds(TileBounds(c.positionInRoot(), c.size.width.toFloat(), c.size.height.toFloat()))
                        },
                ) {
                    CoverImage(node, CoverAspect.Square, Modifier.size(48.dp))
                }
                Spacer(Modifier.width(12.dp))
                Text(node.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}
