package com.fendeno.jukebox.library

/**
 * Pure helpers for how the library content tree names, classifies and orders
 * files and folders.
 */

val AUDIO_EXTS: Set<String> = setOf("mp3", "ogg", "oga", "opus", "flac", "m4a", "wav", "aac")
val VIDEO_EXTS: Set<String> = setOf("mp4", "m4v", "mkv", "webm", "avi", "mov")
val IMAGE_EXTS: Set<String> = setOf("jpg", "jpeg", "png", "webp")
val COVER_STEMS: Set<String> = setOf("cover", "folder", "front")

/** The extension with its leading dot (".mp3"), or "" if there is none. */
fun extensionOf(name: String): String {
    val i = name.lastIndexOf('.')
    // `i <= 0` treats a leading dot as part of the name, so ".hidden" has no extension while
    // "a.tar.gz" gives ".gz".
    return if (i <= 0) "" else name.substring(i)
}

/** The name without its final extension ("01 Song.mp3" -> "01 Song"). */
fun stemOf(name: String): String = name.dropLast(extensionOf(name).length)

private fun extLower(name: String) = extensionOf(name).drop(1).lowercase()

fun isAudioName(name: String) = extLower(name) in AUDIO_EXTS
fun isVideoName(name: String) = extLower(name) in VIDEO_EXTS
fun isImageName(name: String) = extLower(name) in IMAGE_EXTS
fun isMediaName(name: String) = isAudioName(name) || isVideoName(name)
fun isCoverName(name: String) = isImageName(name) && stemOf(name).lowercase() in COVER_STEMS

/**
 * Display name for a raw file/folder: drop the extension and strip a leading
 * "01 - " style order prefix for a cleaner label. Order lives in the name.
 */
fun cleanName(raw: String): String {
    var s = raw
    val ext = extensionOf(raw)
    // A bare trailing dot ("Song.") counts as an extension of length 1 and is kept here, unlike in
    // stemOf.
    if (ext.length > 1) s = s.dropLast(ext.length)
    var i = 0
    while (i < s.length && s[i] in '0'..'9') i++
    if (i > 0 && i < s.length) {
        var j = i
        while (j < s.length && s[j] in " -_.)") j++
        if (j > i) s = s.substring(j)
    }
    return s.trim(' ', '\t')
}

/** The leading integer a file sorts by ("01 - Intro.mp3" -> 1), or null if none. */
fun orderPrefix(name: String): Long? {
    var i = 0
    while (i < name.length && name[i] in '0'..'9') i++
    return if (i == 0) null else name.substring(0, i).toLongOrNull()
}

/** The case-insensitive label key items sort by. */
fun sortKeyOf(name: String): String = name.lowercase()

/** Branch labels sort by their cleaned folder name, leaves by their display name. */
fun sortKeyOf(node: Node): String = sortKeyOf(if (node.isLeaf) node.name else cleanName(node.file.name))

/**
 * Sort siblings by their leading "01 …" integer first (true numeric order,
 * so "2" lands before "10") and fall back to the label. Items without a
 * prefix sort after prefixed ones, by label.
 */
val folderOrder: Comparator<Node> = Comparator { a, b ->
    val pa = orderPrefix(a.file.name)
    val pb = orderPrefix(b.file.name)
    when {
        // Equal prefixes fall through to the label. A prefix too large for Long parses as null and
        // sorts as unprefixed.
        pa != null && pb != null && pa != pb -> pa.compareTo(pb)
        pa != null && pb == null -> -1
        pa == null && pb != null -> 1
        else -> sortKeyOf(a).compareTo(sortKeyOf(b))
    }
}
