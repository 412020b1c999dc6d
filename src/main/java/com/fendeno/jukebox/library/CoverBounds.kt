package com.fendeno.jukebox.library

import java.io.File

/** Pixel bounds (width, height) of an image file, or `null` when they are unknown. */
fun interface CoverBounds {
    /**
     * A fun interface, so a lambda can be passed wherever one is needed.
     */
    fun of(file: File): Pair<Int, Int>?
}
