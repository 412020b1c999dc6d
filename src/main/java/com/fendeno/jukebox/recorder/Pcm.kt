package com.fendeno.jukebox.recorder

import kotlin.math.abs

// Audio cleanups for cue takes.
object Pcm {
    const val TARGET_PEAK = 29490     // ≈ -1 dBFS
    const val TRIM_THRESHOLD = 0.06f  // relative to this take's own peak
    const val TRIM_PAD_MS = 40
    const val MAX_GAIN = 32f          // cap on amplification
    const val MIN_PEAK = 16

    // Trim leading/trailing near-silence and normalise quiet takes up to a sane
    // headroom. Inputs that are effectively pure silence are returned as a copy.
    fun process(samples: ShortArray, rate: Int): ShortArray {
        if (samples.isEmpty()) return samples
        var peak = 0
        for (s in samples) peak = maxOf(peak, abs(s.toInt()))
        // Here the input comes back as a copy, while an empty input comes back as the same array.
        if (peak < MIN_PEAK) return samples.copyOf()   // pure silence — nothing to gain

        // The threshold is 6% of this take's peak and never below 1. A peak of 10000 gives 600.
        val threshold = maxOf(1, (peak * TRIM_THRESHOLD).toInt())
        var start = 0
        while (start < samples.size && abs(samples[start].toInt()) < threshold) start++
        var end = samples.size - 1
        while (end > start && abs(samples[end].toInt()) < threshold) end--
        val pad = rate * TRIM_PAD_MS / 1000
        start = maxOf(0, start - pad)
        end = minOf(samples.size - 1, end + pad)
        // A peak of 1000 gives 29.49×. A peak of 500 would need 58.98× and is capped at 32.
        val gain = minOf(MAX_GAIN, TARGET_PEAK.toFloat() / peak)
        return ShortArray(end - start + 1) { i ->
            (samples[start + i] * gain).toInt().coerceIn(-32768, 32767).toShort()
        }
    }
}
