package com.fendeno.jukebox.ui.browse

import androidx.compose.ui.geometry.Offset

/** Screen position and size of a tile. */
data class TileBounds(val position: Offset, val width: Float, val height: Float)
