/*
 * Draws one browse-grid cell. It looks up the node by index and marks it selected or playing when
 * its file equals the highlighted or playing file. It wraps the tap, long-press and bounds
 * callbacks in remembered objects bound to that node.
 */
package com.fendeno.jukebox.ui.browse

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.fendeno.jukebox.library.CoverAspect
import com.fendeno.jukebox.library.Node
import java.io.File

/** Grid item content: one [Tile] for the node at the given index. */
class ItemContentLambda(
    private val items: List<Node>,
    private val frame: CoverAspect,
    private val highlighted: File?,
    private val playing: File?,
    private val onTap: (Node) -> Unit,
    private val onLongPress: ((Node) -> Unit)?,
    private val flights: FlightController,
    private val firstTile: FocusRequester
) {
    /**
     * The index must lie within items, or the lookup throws.
     */
    @Composable operator fun invoke(scope: LazyGridItemScope, index: Int) {

        val item = items[index]

        // Each remember is keyed on the callback and the item, so a wrapper is rebuilt only when
        // one of them changes. Branch nodes get 8dp of bottom padding and record their bounds in
        // flights. Only index 0 gets firstTile, so a leaf at index 3 gets 0dp, no onBounds and no
        // requester.
        Tile(
            node = item,
            frame = frame,
            selected = highlighted == item.file,
            playing = playing == item.file,
            onTap = remember(onTap, item) { NodeTapAction(onTap, item) },
            onLongTap = if (onLongPress != null) remember(onLongPress, item) { LongPressNodeAction(onLongPress, item) } else null,
            modifier = Modifier.padding(bottom = (if (item.isBranch) 8 else 0).dp),
            onBounds = if(item.isBranch) remember(flights, item) { TileBoundsRecorder(flights, item) } else { null },
            requester = if(index == 0) firstTile else null
        )
    }
}
