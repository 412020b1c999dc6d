package com.fendeno.jukebox.recorder

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads and writes 16-bit PCM wav with a 44-byte header.
 */
object Wav {

    const val HEADER_SIZE = 44

    /** 16-bit PCM samples and their sample rate, as read from a wav file. */
    class Pcm16(val samples: ShortArray, val rate: Int)

    /**
     * Parses a wav from [bytes]: walks the RIFF chunks, skipping unknown ones,
     * to the fmt and data chunks. Stereo is downmixed to mono. Returns null for
     * anything but mono or stereo 16-bit PCM, or when there is no data chunk.
     */
    fun read(bytes: ByteArray): Pcm16? {
        /**
         * 12 bytes hold the RIFF id, the RIFF size and the WAVE id.
         */
        if (bytes.size < 12) return null
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF") return null
        if (String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return null

        var pos = 12
        var format = 0
        var channels = 0
        var rate = 0
        var dataOffset = -1
        var dataSize = 0
        var bits = 0
        /**
         * Every chunk starts with an 8-byte header: a 4-byte id and a 4-byte size.
         */
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            val size = buf.getInt(pos + 4)
            // Sizes of 2^31 or more read as negative here and are rejected.
            if (size < 0 || pos + 8 > bytes.size) return null // malformed chunk
            when (id) {
                "fmt " -> {
                    // The fmt body needs 16 bytes; bits per sample sits at body offset 14.
                    if (size < 16 || bytes.size - (pos + 8) < 16) return null
                    format = buf.getShort(pos + 8).toInt()
                    channels = buf.getShort(pos + 10).toInt()
                    rate = buf.getInt(pos + 12)
                    bits = buf.getShort(pos + 22).toInt()
                }
                "data" -> {
                    dataOffset = pos + 8
                    // A truncated data chunk is read up to the end of the bytes.
                    dataSize = minOf(size, bytes.size - dataOffset)
                }
            }
            // Long arithmetic keeps a huge size from overflowing. An odd size adds a pad byte:
            // size 5 moves pos by 14.
            val next = pos.toLong() + 8 + size + (size and 1) // RIFF chunks are word-aligned
            // A chunk running past the end stops the walk; a data chunk found earlier is still
            // used.
            if (next > bytes.size) break
            pos = next.toInt()
        }
        if (dataOffset < 0) return null
        // PCM only, not ADPCM/float
        if (format != 1 || bits != 16 || channels !in 1..2 || rate <= 0) return null

        /**
         * Trailing bytes that do not fill a frame are dropped: 10 stereo bytes give 2 frames.
         */
        val frameCount = dataSize / (2 * channels)
        val samples = ShortArray(frameCount)
        for (i in 0 until frameCount) {
            val offset = dataOffset + i * 2 * channels
            samples[i] = if (channels == 1) {
                buf.getShort(offset)
            } else {
                ((buf.getShort(offset) + buf.getShort(offset + 2)) / 2).toShort()
            }
        }
        return Pcm16(samples, rate)
    }

    /** 44-byte PCM header for `dataBytes` of audio. Mono by default. */
    fun header(dataBytes: Int, rate: Int, channels: Int = 1): ByteArray {
        val bps = 16
        val blockAlign = channels * bps / 8
        // 44100 Hz mono gives blockAlign 2 and byteRate 88200.
        val byteRate = rate * blockAlign
        val b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after its own 8 bytes: 36 plus the data.
        b.putInt(HEADER_SIZE - 8 + dataBytes)
        b.put("WAVE".toByteArray(Charsets.US_ASCII))
        b.put("fmt ".toByteArray(Charsets.US_ASCII))
        b.putInt(16)
        b.putShort(1) // PCM
        b.putShort(channels.toShort())
        b.putInt(rate)
        b.putInt(byteRate)
        b.putShort(blockAlign.toShort())
        b.putShort(bps.toShort())
        b.put("data".toByteArray(Charsets.US_ASCII))
        b.putInt(dataBytes)
        return b.array()
    }

    @Throws(IOException::class)
    fun write(file: File, samples: ShortArray, rate: Int) {
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in samples) pcm.putShort(s)
        // Write-then-rename so an interrupted write never leaves a half-written file.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().use {
            it.write(header(samples.size * 2, rate))
            it.write(pcm.array())
        }
        // When rename fails, the temp file is copied over the target and then removed.
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }
}
