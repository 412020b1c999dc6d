package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.library.Node

// Stores the reported bounds of a tile under its node's file.
internal class TileBoundsRecorder(
    private val flights: FlightController,
    private val node: Node
) : Function1<TileBounds, Unit> {
    /**
     * Keyed by file, so a later report replaces the earlier bounds for that file.
     */
    override fun invoke(bounds: TileBounds): Unit { flights.tileBounds[node.file] = bounds }
}
