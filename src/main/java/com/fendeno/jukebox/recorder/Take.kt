package com.fendeno.jukebox.recorder

import java.io.File

/**
 * One take for a (prefix, marker) pair: a `.wav` in the sidecar folder.
 *
 * - `ordinal == 0` is the **active** take, written with no suffix.
 * - `ordinal >= 1` are alternates, written with a `-N` suffix.
 */
data class Take(val file: File, val ordinal: Int) {
    /**
     * Only ordinal 0 uses the unsuffixed name, so only it is active.
     */
    val active: Boolean get() = ordinal == 0
}
