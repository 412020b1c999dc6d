/*
 * Immutable snapshot that Playback publishes; the derived values are recomputed from queue and
 * current on each read.
 */
package com.fendeno.jukebox.playback

import com.fendeno.jukebox.library.Node

data class PlaybackState(
    val folder: Node? = null,
    val queue: List<Node> = emptyList(),
    val current: Node? = null,
    val isPlaying: Boolean = false,
    val playWhenReady: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
) {
    val active get() = current != null
    /**
     * This is -1 when current is null or missing from the queue, which makes hasPrev and hasNext
     * false.
     */
    val index get() = queue.indexOfFirst { it.file == current?.file }
    val hasPrev get() = index > 0
    val hasNext get() = index >= 0 && index < queue.size - 1
    val fraction get() = if (durationMs > 0) (positionMs / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
}
