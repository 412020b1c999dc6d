package com.fendeno.jukebox.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Tile colours for a placeholder cover, which shows the item's initial on a coloured tile. The colour is
 * chosen deterministically from the name, so a given item keeps its colour wherever it is shown.
 */
val TilePalette: List<Color> = listOf(
    Color(0xFFEF6F6C),
    Color(0xFFF6B04E),
    Color(0xFF63C17B),
    Color(0xFF4FA3E0),
    Color(0xFFA97BE0),
    Color(0xFFF08AC0),
    Color(0xFF4EC5C1),
)

/**
 * Example: "a".hashCode() is 97, and 97 % 7 = 6, so "a" gets TilePalette[6]. Adding or reordering
 * entries reassigns colours for most names.
 */
fun tileColor(name: String): Color {
    // hashCode() is stable for a given String, so this is deterministic within a build — all a tile needs.
    // The sign bit is cleared first instead of `Math.abs`, which returns NEGATIVE for `Int.MIN_VALUE`
    // and would yield an out-of-bounds index there.
    val idx = (name.hashCode() and 0x7fffffff) % TilePalette.size
    return TilePalette[idx]
}

// Ink on the light tiles, white on the others.
private fun initialColor(tile: Color) = if (tile == TilePalette[1] || tile == TilePalette[5]) Ink else Color.White

/** First letter/digit of the name, uppercased; "?" if the name has no letter or digit. */
fun initialOf(name: String): String = name.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "?"

/**
 * Only the modifier sizes the tile; the initial stays 64.sp at any tile size.
 */
@Composable
fun PlaceholderCover(name: String, modifier: Modifier = Modifier) {
    // Computed once and reused. initialColor picks Ink by matching TilePalette[1] and [5], so
    // reordering the palette changes which tiles get dark text.
    val tile = tileColor(name)
    Box(modifier = modifier.background(tile), contentAlignment = Alignment.Center) {
        Text(
            text = initialOf(name),
            color = initialColor(tile),
            fontSize = 64.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
