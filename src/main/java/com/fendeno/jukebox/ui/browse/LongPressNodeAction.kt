/*
 * Binds a node to the long-press callback as a no-argument action.
 */
package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.library.Node

internal class LongPressNodeAction(
    private val onLongPress: (Node) -> Unit,
    private val node: Node
) : Function0<Unit> {
    override fun invoke(): Unit = onLongPress(node)
}
