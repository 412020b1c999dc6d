package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.library.Node
import kotlin.jvm.internal.Lambda

/**
 * Per-index adapters behind `itemsIndexed` in the browse grid: each one looks up
 * the node at the given index and passes it on.
 */
class ItemKeyLambda(private val key: (index: Int, item: Node) -> Any, private val items: List<Node>) : Lambda<Any>(1), (Int) -> Any {
    /**
     * An index outside items throws, so the grid's item count must match this list.
     */
    override fun invoke(index: Int) = key.invoke(index, items[index])
}
