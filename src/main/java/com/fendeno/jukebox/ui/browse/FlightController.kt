package com.fendeno.jukebox.ui.browse

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fendeno.jukebox.library.Node
import java.io.File

/**
 * Drives the animation of a tile flying from the grid to its destination.
 */
class FlightController {
    /** Last known bounds of each tile in the grid, keyed by file. */
    val tileBounds = HashMap<File, TileBounds>()

    /** The tile currently in flight, or null. */
    var flight by mutableStateOf<Flight?>(null)
        /**
         * Only start and land change the flight.
         */
        private set

    /** Starts a flight for the node; does nothing if its tile bounds are unknown. */
    fun start(node: Node) {
        // With no recorded bounds the flight has no start point, so it is skipped.
        val fromBox = tileBounds[node.file] ?: return
        // Replaces any current flight; the new one starts at progress 0 with no destination.
        flight = Flight(node, fromBox)
    }

    /** Ends the current flight. */
    fun land() { flight = null }

    /** True while the tile of this file is in flight and has not yet arrived. */
    fun isFlying(file: File) = flight?.let { it.node.file == file && it.progress.value < 1f } == true

    /** A single flying tile. */
    class Flight(val node: Node, val from: TileBounds) {
        /** Destination bounds; null until known. */
        var to by mutableStateOf<TileBounds?>(null)
        /** 0..1 */
        val progress = Animatable(0f)
    }
}
