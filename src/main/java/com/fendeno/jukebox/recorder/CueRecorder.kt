package com.fendeno.jukebox.recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

// Records a cue with the phone mic.
class CueRecorder(private val scope: CoroutineScope) {
    var recording by mutableStateOf(false); private set
    var elapsedMs by mutableLongStateOf(0L); internal set
    var level by mutableFloatStateOf(0f); internal set

    private var job: Job? = null
    private var samples = ShortArray(RATE * 8)   // grows on demand
    internal var count = 0
    private var generation = 0   // the running take; an earlier one still winding down stops on a mismatch

    // Start capturing; [onDone] gets the collected 16-bit mono 44.1 kHz samples.
    @SuppressLint("MissingPermission") // caller must have RECORD_AUDIO
    fun start(onDone: (ShortArray) -> Unit) {
        // A second start while recording is ignored, and the running take keeps its original
        // callback.
        if (recording) return
        val minBuf = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf * 2, 65536))
        // If the device rejects this configuration, nothing starts and onDone is never called.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return }
        elapsedMs = 0L; level = 0f
        recording = true
        val previous = job
        val gen = ++generation
        job = scope.launch {
            previous?.join()   // the earlier take delivers its samples before this one reuses the buffer
            count = 0
            val buf = ShortArray(4096)
            withContext(Dispatchers.IO) {
                rec.startRecording()
                try {
                    // The loop ends on stop(), on the 30 s cap, or on an empty or failed read. The
                    // cap is checked before each read, so count can pass MAX_SAMPLES by up to
                    // 4095.
                    while (recording && gen == generation && count < MAX_SAMPLES) {
                        val n = rec.read(buf, 0, buf.size)
                        if (n <= 0) break
                        append(buf, n)
                        var sum = 0.0
                        for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
                        // RMS is scaled to full scale, so a constant ±16384 signal gives 0.5.
                        val rms = (sqrt(sum / n) / 32768.0).toFloat()
                        withContext(Dispatchers.Main) {
                            if (gen != generation) return@withContext   // a take winding down never shows over the next
                            level = rms
                            // Elapsed time comes from the sample count, not the clock. 22050
                            // samples gives 500 ms.
                            elapsedMs = count * 1000L / RATE
                        }
                    }
                } finally {
                    // A throwing stop is caught so that release always runs.
                    runCatching { rec.stop() }
                    rec.release()
                }
            }
            if (gen == generation) { recording = false; level = 0f }
            // Only the filled part is delivered. After cancel() this line is not reached.
            onDone(samples.copyOf(count))
        }
    }

    fun stop() { recording = false }   // loop wraps up and delivers

    fun cancel() {
        recording = false
        val j = job; job = null
        j?.cancel()
    }

    private fun append(buf: ShortArray, n: Int) {
        if (count + n > samples.size)
            // The 8 s buffer doubles to 16 s and then 32 s, which covers a full 30 s take.
            samples = samples.copyOf(maxOf(samples.size * 2, count + n))
        System.arraycopy(buf, 0, samples, count, n)
        count += n
    }

    companion object {
        const val RATE = 44100
        const val MAX_SECONDS = 30   // hard cap on take length
        const val MAX_SAMPLES = RATE * MAX_SECONDS
    }
}
