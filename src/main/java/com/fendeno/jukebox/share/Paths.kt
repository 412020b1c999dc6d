package com.fendeno.jukebox.share

import com.fendeno.jukebox.library.isAudioName
import com.fendeno.jukebox.library.isCoverName
import com.fendeno.jukebox.library.isImageName
import com.fendeno.jukebox.library.isVideoName
import com.fendeno.jukebox.library.extensionOf
import java.io.File

/** Paths of the shared library as the web page names them: relative to the library root. */
object Paths {
    enum class Kind { Folder, Audio, Video, Image, Other }

    /** The file [rel] names under [root]; null for "..", absolute paths or anything resolving outside. */
    fun resolveUnder(root: File, rel: String): File? {
        if (rel.startsWith("/") || rel.startsWith("\\")) return null
        val parts = rel.split('/', '\\').filter { it.isNotEmpty() && it != "." }
        if (parts.any { it == ".." }) return null
        val file = parts.fold(root) { dir, part -> File(dir, part) }
        // A link inside the library may still point out of it.
        val base = root.canonicalFile
        val real = file.canonicalFile
        return file.takeIf { real == base || real.path.startsWith(base.path + File.separator) }
    }

    fun kindOf(file: File): Kind = when {
        file.isDirectory -> Kind.Folder
        isAudioName(file.name) -> Kind.Audio
        isVideoName(file.name) -> Kind.Video
        isImageName(file.name) -> Kind.Image
        else -> Kind.Other
    }

    fun isCover(file: File): Boolean = isCoverName(file.name)

    fun mimeOf(name: String): String = MIME[extensionOf(name).drop(1).lowercase()] ?: "application/octet-stream"

    /** A plain file or folder name: no separators, no leading dot. */
    fun isSafeName(name: String): Boolean =
        name.isNotEmpty() && !name.startsWith(".") && '/' !in name && '\\' !in name

    private val MIME = mapOf(
        "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "oga" to "audio/ogg", "opus" to "audio/ogg",
        "flac" to "audio/flac", "m4a" to "audio/mp4", "wav" to "audio/wav", "aac" to "audio/aac",
        "mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm",
        "avi" to "video/x-msvideo", "mov" to "video/quicktime",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
        "txt" to "text/plain; charset=utf-8",
    )
}
