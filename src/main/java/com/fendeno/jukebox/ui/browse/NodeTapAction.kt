package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.library.Node

// Remembered per tile so the click callback keeps its identity across recompositions.
internal class NodeTapAction(
    private val onTap: (Node) -> Unit,
    private val node: Node
) : Function0<Unit> {
    /**
     * Always passes the node captured at construction, whatever the tile shows later.
     */
    override fun invoke(): Unit = onTap(node)
}
