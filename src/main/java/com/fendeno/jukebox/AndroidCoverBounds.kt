package com.fendeno.jukebox

import android.graphics.BitmapFactory
import com.fendeno.jukebox.library.CoverBounds
import java.io.File

/** Cover bounds read by a bounds-only decode: the header is parsed, no pixels are decoded. */
object AndroidCoverBounds : CoverBounds {
    override fun of(file: File): Pair<Int, Int>? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        // An unreadable or non-image file leaves both sizes at -1 (or 0).
        return if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
    }
}
