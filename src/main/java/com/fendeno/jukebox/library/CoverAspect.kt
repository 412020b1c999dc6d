package com.fendeno.jukebox.library

/** Whether a cover is square, portrait, or landscape. */
enum class CoverAspect {
    Square,
    Portrait,
    Landscape,
}
