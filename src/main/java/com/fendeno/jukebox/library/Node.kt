package com.fendeno.jukebox.library

import java.io.File

/**
 * A node in the library content tree, fully resolved by the scanner before it
 * reaches UI or playback.
 *
 * A branch is a nesting folder; a leaf is a media file. Cover art is linked
 * by shared stem on disk; its pixel aspect feeds the tile shape.
 */
class Node(
    val file: File,
    val kind: NodeKind,
    val name: String,
    val isVideo: Boolean,
    val cover: File?,
    val coverAspect: CoverAspect,
    /** Cue played when this folder is entered. */
    val entryCue: File?,
    /** Cue played when this item is selected. */
    val selectCue: File?,
    /** Always empty for a leaf. */
    val children: List<Node>,
) {
    /**
     * NodeKind has exactly two values, so isBranch and isLeaf are always opposites.
     */
    val isBranch: Boolean get() = kind == NodeKind.Branch
    val isLeaf: Boolean get() = kind == NodeKind.Leaf

    /** A copy with its [children] replaced. */
    fun withChildren(children: List<Node>) =
        Node(file, kind, name, isVideo, cover, coverAspect, entryCue, selectCue, children)

    /**
     * Shows only the file name, not its path, so nodes in different folders can print alike.
     */
    override fun toString() = "Node(${file.name}, $kind, \"$name\")"
}
