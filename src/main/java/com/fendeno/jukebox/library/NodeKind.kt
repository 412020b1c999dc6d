package com.fendeno.jukebox.library

/** Whether a [Node] is a nesting folder ([Branch]) or a media file ([Leaf]). */
enum class NodeKind { Branch, Leaf }
