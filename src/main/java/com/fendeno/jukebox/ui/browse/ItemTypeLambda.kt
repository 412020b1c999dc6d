package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.library.Node
import kotlin.jvm.internal.Lambda

// Items have no content type; the lookup only checks the index.
class ItemTypeLambda(private val items: List<Node>) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Still bounds-checks the index, but every in-range index yields null.
     */
    override fun invoke(index: Int): Any? = items[index].run {
        null
    }
}
