/*
 * Turns a span function of scope, index and node into the scope-and-index form the lazy grid
 * calls, looking the node up by index.
 */
package com.fendeno.jukebox.ui.browse

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.fendeno.jukebox.library.Node
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

class ItemSpanLambda(private val span: LazyGridItemSpanScope.(Int, Node) -> GridItemSpan, private val items: List<Node>) : Lambda<GridItemSpan>(2), Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int): GridItemSpan {
        // Throws if the index is outside items, so the list must match the item count the grid was
        // given.
        return span.invoke(scope, index, items[index]) }
}
