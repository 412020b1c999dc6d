package com.fendeno.jukebox.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fendeno.jukebox.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Quiet hours from live settings (enabled flag, from, until).
 *  Crossing into a quiet window calls [onStart] once; crossing out
 *  only clears [active]. */
class Curfew(
    private val settings: Settings,
    private val scope: CoroutineScope,
    private val onStart: () -> Unit,
) {
    var active by mutableStateOf(false)
        private set

    init {
        scope.launch {
            while (isActive) {
                check()
                // Polled every 20 s, so a boundary or settings change may be noticed up to 20 s
                // late unless check() is called directly.
                delay(20_000)
            }
        }
    }

    fun check() {
        val now = settings.quietEnabled && QuietHours.isQuiet(
            QuietHours.nowMinutes(), settings.quietFrom, settings.quietUntil)
        // Fires only on the false-to-true edge, not on every poll inside the window.
        if (now && !active) onStart()
        active = now
    }
}
