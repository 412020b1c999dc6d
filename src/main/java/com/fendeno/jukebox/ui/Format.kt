/*
 * Formats milliseconds as m:ss; negatives give 0:00, and 3725000 gives 62:05.
 */
package com.fendeno.jukebox.ui

fun formatTime(ms: Long): String {
    val total = (ms.coerceAtLeast(0) / 1000).toInt()
    val m = total / 60
    val s = total % 60
    return "$m:${s.toString().padStart(2, '0')}"
}
