package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.library.Node

/** Key of a grid entry; equal when file and depth match. */
class GridKey(val node: Node, val depth: Int) {
    /**
     * Matches on file rather than on the Node, so a new Node for the same file and depth is equal.
     */
    override fun equals(other: Any?) =
        other is GridKey && other.node.file == node.file && other.depth == depth

    /**
     * Hashes the same fields equals compares, so equal keys hash alike.
     */
    override fun hashCode() = node.file.hashCode() * 31 + depth
}
