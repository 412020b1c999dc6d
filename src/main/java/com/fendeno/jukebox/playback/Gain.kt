package com.fendeno.jukebox.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One gain knob between the engine and the speakers. The attached sink
 *  receives the effective gain on every write. */
object Gain {
    private var volumeState by mutableStateOf(0.8f)
    private var sleepFadeState by mutableStateOf(1f)
    private var duckState by mutableStateOf(1f)

    /** User volume 0‥1. */
    var volume: Float
        get() = volumeState
        set(value) { volumeState = value.coerceIn(0f, 1f); apply() }

    /** Sleep-fade factor 0‥1. */
    var sleepFade: Float
        get() = sleepFadeState
        set(value) { sleepFadeState = value.coerceIn(0f, 1f); apply() }

    /** Transient attenuation factor 0‥1. */
    var duck: Float
        get() = duckState
        set(value) { duckState = value.coerceIn(0f, 1f); apply() }

    private var sink: ((Float) -> Unit)? = null

    /**
     * Only one sink is held, and a new one replaces it. The current gain is pushed at once so the
     * sink starts in step.
     */
    fun attach(sink: (Float) -> Unit) {
        this.sink = sink
        apply()
    }

    /**
     * Later writes are still stored and reach the next attached sink.
     */
    fun detach() { sink = null }

    private fun apply() = sink?.invoke(effective)

    /**
     * The product of all three factors, for example 0.8 × 0.5 × 0.2 = 0.08.
     */
    val effective: Float
        get() = (volumeState * sleepFadeState * duckState).coerceIn(0f, 1f)
}
