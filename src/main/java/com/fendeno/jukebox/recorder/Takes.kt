package com.fendeno.jukebox.recorder

import com.fendeno.jukebox.library.parseSidecar
import com.fendeno.jukebox.library.sidecarDir
import java.io.File
import java.io.IOException

/**
 * Take management for one recording mode.
 *
 * A *take* is one recording attempt. Saving never replaces an existing active
 * file; the active take only changes through [promote].
 *
 * All names are derived from `(prefix, marker)`.
 */
object Takes {

    /** `[prefix.]marker.wav` for the active take, `[prefix.]marker-N.wav` for alternates. */
    fun takeName(prefix: String, marker: String, ordinal: Int): String {
        // For example marker "entry" with ordinal 2 gives "entry-2", and with ordinal 0 just
        // "entry".
        val base = if (ordinal == 0) marker else "$marker-$ordinal"
        // An empty prefix drops the dot, giving "entry.wav" rather than ".entry.wav".
        return if (prefix.isEmpty()) "$base.wav" else "$prefix.$base.wav"
    }

    fun activeName(prefix: String, marker: String): String = takeName(prefix, marker, 0)

    /** The take ordinal encoded in [name], or null if it is not one of ours for this (prefix, marker). */
    fun parse(name: String, prefix: String, marker: String): Int? {
        // The extension check ignores case, so ".WAV" files also count as takes.
        if (!name.endsWith(".wav", ignoreCase = true)) return null
        val parsed = parseSidecar(name) ?: return null
        return if (parsed.prefix == prefix && parsed.marker == marker) parsed.ordinal else null
    }

    /** Every take for (prefix, marker), active first, then ascending. */
    fun list(home: File, prefix: String, marker: String): List<Take> =
        (sidecarDir(home).listFiles() ?: emptyArray())
            .filter { it.isFile }
            .mapNotNull { file -> parse(file.name, prefix, marker)?.let { Take(file, it) } }
            .sortedBy { it.ordinal }

    /**
     * One past the highest ordinal on disk; gaps are never reused. Takes 0 and 2 give 3, and no
     * takes give 1.
     */
    private fun nextOrdinal(home: File, prefix: String, marker: String): Int =
        (list(home, prefix, marker).maxOfOrNull { it.ordinal } ?: 0) + 1

    /**
     * Save [samples] as a new take. Never overwrites the active file: with no
     * active recording yet the first save becomes the active take, every later
     * one a suffixed alternate.
     */
    @Throws(IOException::class)
    fun save(
        home: File,
        prefix: String,
        marker: String,
        samples: ShortArray,
        rate: Int,
        hasActiveCue: Boolean,
    ): Take {
        val dir = sidecarDir(home)
        // Failure to create the folder throws IllegalStateException, not IOException.
        check(dir.isDirectory || dir.mkdirs()) { "sidecar dir" }
        val activeExists = File(dir, activeName(prefix, marker)).exists()
        // Ordinal 0 only when neither a cue nor an active file exists, so an existing active take
        // is never overwritten.
        val ordinal = if (!hasActiveCue && !activeExists) 0 else nextOrdinal(home, prefix, marker)
        val file = File(dir, takeName(prefix, marker, ordinal))
        Wav.write(file, samples, rate)
        return Take(file, ordinal)
    }

    /**
     * Promote [take] to the active take: the named file gets the active name
     * and the previous active take is renamed to the next free `-N`.
     * Returns true iff [take] became active.
     */
    fun promote(home: File, prefix: String, marker: String, take: Take): Boolean {
        if (take.active) return true
        val dir = sidecarDir(home)
        val active = File(dir, activeName(prefix, marker))
        if (active.exists()) {
            // The maximum includes the promoted take's own ordinal, so this name is always free.
            val ordinal = nextOrdinal(home, prefix, marker)
            // If moving the old active aside fails, nothing has changed yet.
            if (!active.renameTo(File(dir, takeName(prefix, marker, ordinal)))) return false
        }
        // If this rename fails, the former active stays under its new -N name and no file has the
        // active name.
        return take.file.renameTo(active)
    }

    fun delete(take: Take): Boolean = take.file.delete()
}

/**
 * Used as a marker; with no prefix its active take is "select.wav".
 */
const val MARKER_SELECT = "select"

const val MARKER_ENTRY = "entry"
