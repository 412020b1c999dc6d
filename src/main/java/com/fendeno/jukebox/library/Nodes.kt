@file:JvmName("NodeKt")

package com.fendeno.jukebox.library

/**
 * The children a grid shows for a folder. Video-marked children are hidden when
 * [allowVideos] is false. The order is the one the scanner already applied;
 * nothing is re-sorted here.
 */
fun Node.visibleChildren(allowVideos: Boolean): List<Node> =
    if (allowVideos) children else children.filter { !it.isVideo }

/**
 * The playable leaves of this folder, in the same order the scanner placed them.
 */
fun Node.playableLeaves(allowVideos: Boolean): List<Node> =
    visibleChildren(allowVideos).filter { it.isLeaf }
