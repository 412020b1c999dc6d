/*
 * Plain JUnit checks of the recorder's file rules: naming, listing, deleting and promoting cue
 * takes with Takes, trimming and normalising samples with Pcm, and reading and writing WAV files
 * with Wav. chunk, fmt, pcm and riff build little-endian RIFF/WAVE bytes by hand, so Wav.read can
 * be fed both valid and broken input. first reads back a file's first sample to show which save
 * wrote it.
 */
package com.fendeno.jukebox.recorder

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RecorderRulesTest {
    /**
     * The !! makes the test fail if the file can't be read as WAV.
     */
    private fun first(f: File) = Wav.read(f.readBytes())!!.samples[0].toInt()

    @Test
    fun takesNeverOverwriteTheActiveAndPromoteSwaps() {
        val home = Files.createTempDirectory("takes").toFile()
        // Every sample equals v, so a file's content shows which call saved it.
        fun save(v: Int, had: Boolean = false, prefix: String = "") =
            Takes.save(home, prefix, MARKER_SELECT, ShortArray(4) { v.toShort() }, 8000, had)
        // The first take with no cue yet becomes the active file. Later takes get -N ordinals.
        assertEquals("select.wav", save(10).file.name)
        assertEquals(1, save(11).ordinal)
        val t2 = save(12)
        // A cue the node already has (active file or not) is never replaced.
        assertEquals("song.select-1.wav", save(13, had = true, prefix = "song").file.name)
        assertTrue(Takes.delete(Takes.list(home, "", MARKER_SELECT)[1]))
        assertEquals(3, save(14).ordinal) // the gap at 1 is not reused
        assertEquals(listOf(0, 2, 3), Takes.list(home, "", MARKER_SELECT).map { it.ordinal })

        // Promoting take 2 makes it the active file. The old active moves to the next free
        // ordinal, 4, giving 0, 3, 4.
        assertTrue(Takes.promote(home, "", MARKER_SELECT, t2))
        val takes = Takes.list(home, "", MARKER_SELECT)
        assertEquals(listOf(0, 3, 4), takes.map { it.ordinal })
        assertEquals(12, first(takes[0].file))
        assertEquals(10, first(takes[2].file)) // the old active moved to the next free -N
        // Promoting the take that is already active changes nothing.
        assertTrue(Takes.promote(home, "", MARKER_SELECT, takes[0]))
        assertEquals(takes, Takes.list(home, "", MARKER_SELECT))

        assertEquals("entry-2.wav", Takes.takeName("", MARKER_ENTRY, 2))
        assertEquals("song.select.wav", Takes.activeName("song", MARKER_SELECT))
        // parse ignores the case of .WAV and returns the ordinal. A different prefix, extension or
        // marker gives null.
        assertEquals(2, Takes.parse("select-2.WAV", "", MARKER_SELECT))
        assertNull(Takes.parse("song.select.wav", "", MARKER_SELECT))
        assertNull(Takes.parse("select.mp3", "", MARKER_SELECT))
        assertNull(Takes.parse("select.wav", "", MARKER_ENTRY))
        home.deleteRecursively()
    }

    @Test
    fun pcmTrimsPadsAndNormalises() {
        val empty = ShortArray(0)
        // Empty input comes back as the same array.
        assertSame(empty, Pcm.process(empty, 1000))
        val hiss = ShortArray(50) { (it % 15).toShort() }
        val quiet = Pcm.process(hiss, 1000)
        // This low-level input comes back with equal values but in a new array.
        assertArrayEquals(hiss, quiet)
        assertFalse(quiet === hiss)

        // 1000 Hz: the pad is 40 samples; noise under 6 % of the peak counts as silence.
        val take = ShortArray(300) { if (it in 100..109) 1000 else 30 }
        // The samples of 30 are 3% of the peak of 1000, so they count as silence. The 10 loud
        // samples plus 40 of pad on each side give 90.
        val out = Pcm.process(take, 1000)
        assertEquals(10 + 2 * 40, out.size)
        // The gain here is 29.49. out[40] is the first loud sample, 1000 × 29.49, and out[0] is
        // pad taken from the quiet samples, scaled the same way.
        assertEquals(29490, out[40].toInt())
        assertEquals((30 * 29.49f).toInt(), out[0].toInt())

        // Quiet takes are amplified by 32 at most; a full-scale negative peak does not overflow.
        assertEquals(16000, Pcm.process(shortArrayOf(500), 1000)[0].toInt())
        // A peak of magnitude 32768 gives a gain of 29490/32768 without overflowing a short.
        assertEquals(-29490, Pcm.process(shortArrayOf(-32768, 32767), 1000)[0].toInt())
    }

    /**
     * Each chunk is an id, a 4-byte little-endian length and the body, plus a pad byte when the
     * length is odd.
     */
    private fun chunk(id: String, body: ByteArray) = ByteArrayOutputStream().apply {
        write(id.toByteArray())
        write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size).array())
        write(body)
        if (body.size % 2 == 1) write(0)
    }.toByteArray()

    /**
     * The 16-byte fmt body holds format, channels, rate 22050, a zero byte rate and block align,
     * then bits.
     */
    private fun fmt(format: Int = 1, channels: Int = 1, bits: Int = 16) =
        chunk("fmt ", ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort(format.toShort())
            .putShort(channels.toShort()).putInt(22050).putInt(0).putShort(0).putShort(bits.toShort()).array())

    private fun pcm(vararg s: Int) =
        chunk("data", ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { s.forEach { putShort(it.toShort()) } }.array())

    /**
     * The RIFF size counts "WAVE" and every chunk after it.
     */
    private fun riff(vararg chunks: ByteArray): ByteArray {
        val body = chunks.fold("WAVE".toByteArray()) { a, b -> a + b }
        return "RIFF".toByteArray() + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size).array() + body
    }

    @Test
    fun wavReadsPcmAndRejectsTheRest() {
        // The unknown LIST chunk, with its odd length and pad byte, is skipped.
        val mono = Wav.read(riff(chunk("LIST", ByteArray(5)), fmt(), pcm(1, -2, 3)))!!
        assertArrayEquals(shortArrayOf(1, -2, 3), mono.samples)
        assertEquals(22050, mono.rate)
        val stereo = Wav.read(riff(fmt(channels = 2), pcm(100, 300, -10, -20, 7)))!!
        // Stereo pairs are averaged: (100+300)/2 = 200 and (−10−20)/2 = −15. The unpaired 7 is
        // dropped.
        assertArrayEquals(shortArrayOf(200, -15), stereo.samples)

        // Wav.read rejects non-PCM data, 8-bit samples, three channels, a missing data chunk, a
        // cut inside fmt (30 of 36 bytes) and a cut inside the header.
        assertNull(Wav.read(riff(fmt(format = 3), pcm(1))))
        assertNull(Wav.read(riff(fmt(bits = 8), pcm(1))))
        assertNull(Wav.read(riff(fmt(channels = 3), pcm(1, 2, 3))))
        assertNull(Wav.read(riff(fmt())))
        assertNull(Wav.read(riff(fmt()).copyOf(30)))
        assertNull(Wav.read(riff(fmt()).copyOf(10)))

        val f = File(Files.createTempDirectory("wav").toFile(), "t.wav")
        val samples = ShortArray(1000) { (it * 37 - 18000).toShort() }
        Wav.write(f, samples, 44100)
        // The file is the header plus 2 bytes per sample, and no .tmp file is left beside it.
        assertEquals(Wav.HEADER_SIZE + 2000L, f.length())
        assertFalse(File(f.path + ".tmp").exists())
        val back = Wav.read(f.readBytes())!!
        assertArrayEquals(samples, back.samples)
        assertEquals(44100, back.rate)
        f.parentFile.deleteRecursively()
    }
}
