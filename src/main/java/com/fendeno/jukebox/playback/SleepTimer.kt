package com.fendeno.jukebox.playback

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Centralised sleep timer. One timer only. Each loop tick (1 s, fast only
// inside the last minute so the dim and fade are smooth) it:
//   · dims the UI for the last minute,
//   · ramps the jukebox's own playback volume down over the last 30 s, and
//   · at zero, fires the stop, resets volume, persists the OFF, and flashes
//     "night night".
// The actual pause is a callback so this stays playback-layer.
class SleepTimer(
    private val scope: CoroutineScope,
    private val onFire: () -> Unit,       // pause playback
    private val persistOff: () -> Unit,   // record the timer as off
) {
    private var job: Job? = null

    /** elapsedRealtime deadline, or null when off. */
    var deadline: Long? by mutableStateOf(null)
        private set
    var dim: Float by mutableFloatStateOf(0f)   // 0 none → 0.35 at the deadline
        private set
    var night: Boolean by mutableStateOf(false) // brief "night night" flash
        private set

    val armed get() = deadline != null
    fun remainingMs(): Long =
        deadline?.let { it - SystemClock.elapsedRealtime() } ?: 0L

    fun arm(minutes: Int) = armMs(minutes * 60_000L)

    fun armMs(ms: Long) {
        job?.cancel()
        // Re-arming or disarming cancels the old loop first and restores full volume and no dim. A
        // timer cut short in its last minute never stays faded.
        Gain.sleepFade = 1f
        dim = 0f; night = false
        if (ms <= 0L) { deadline = null; return }  // 0 or negative = off
        val end = SystemClock.elapsedRealtime() + ms
        deadline = end
        job = scope.launch {
            while (true) {
                val rem = end - SystemClock.elapsedRealtime()
                if (rem <= 0L) break
                // The dim ramps linearly over the last minute. With 30 s left it is 0.35 × 0.5 =
                // 0.175.
                dim = if (rem < DIM_MS) 0.35f * (1f - rem / DIM_MS.toFloat()) else 0f
                // Gain falls linearly from 1 at 30 s left to 0 at the deadline. With 15 s left it
                // is 0.5.
                Gain.sleepFade = if (rem < FADE_MS) rem / FADE_MS.toFloat() else 1f
                delay(if (rem < DIM_MS) 100L else 1_000L) // smooth fade, cheap idle
            }
            onFire()
            // Volume is restored only after the pause callback, so playback does not jump back to
            // full loudness before it stops.
            Gain.sleepFade = 1f
            dim = 0f; deadline = null; persistOff()
            night = true
            delay(NIGHT_MS)
            night = false
        }
    }

    private companion object {
        const val DIM_MS = 60_000L
        const val FADE_MS = 30_000L
        const val NIGHT_MS = 5_000L
    }
}
