package com.fendeno.jukebox.library

import java.io.File

/** Hidden subdirectory holding all sidecars. */
const val SIDECAR_DIR = ".fendeno-jukebox"

/** Sidecar markers. */
const val MARKER_ENTRY = "entry"
const val MARKER_TITLE = "title"
const val MARKER_SELECT = "select"

/**
 * Parse a sidecar filename into its parts, or null if it is not one.
 *
 * `<prefix>.<marker>-<n>.<ext>`, `n` starting at 1; without a valid `-<n>`
 * the ordinal is 0.
 */
fun parseSidecar(name: String): SidecarName? {
    if (name.startsWith(".")) return null
    val ext = extensionOf(name)
    if (ext.isEmpty()) return null
    // For example, "song.select-2.mp3" leaves body "song.select-2", which gives prefix "song",
    // marker "select" and ordinal 2.
    val body = name.dropLast(ext.length)               // <prefix>.<marker>-<n> or <marker>-<n> or <prefix>
    // The split is at the last dot, so a prefix may itself hold dots: "a.b.title.txt" gives prefix
    // "a.b".
    val lastDot = body.lastIndexOf('.')
    val tail = if (lastDot >= 0) body.substring(lastDot + 1) else body
    val prefix = if (lastDot >= 0) body.substring(0, lastDot) else ""

    // n is positive, no leading zeros ("007" is not ordinal 7); otherwise the dash stays in the marker.
    val dash = tail.lastIndexOf('-')
    val ordinal: Int
    val marker: String
    // Requiring dash > 0 keeps a leading dash, as in "-3", inside the marker.
    if (dash > 0) {
        val rest = tail.substring(dash + 1)
        val n = rest.toIntOrNull()
        // The round trip also rejects "+7", and values beyond Int range fail because toIntOrNull
        // returns null for them.
        if (n != null && n >= 1 && n.toString() == rest) {
            ordinal = n
            marker = tail.substring(0, dash)
        } else {
            ordinal = 0
            marker = tail
        }
    } else {
        ordinal = 0
        marker = tail
    }

    // Markers match case-insensitively and are returned lowercased, while the prefix keeps its
    // case.
    val ok = when (marker.lowercase()) {
        MARKER_ENTRY, MARKER_SELECT -> isAudioName(name)   // entry and select sidecars must be audio files
        MARKER_TITLE -> ext.equals(".txt", ignoreCase = true) && ordinal == 0   // titles are unnumbered .txt files
        else -> false
    }
    return if (ok) SidecarName(prefix, marker.lowercase(), ordinal, ext) else null
}

/** What the scanner reacts to, or null. Only unnumbered forms count. */
fun classifySidecar(name: String): Sidecar? {
    val s = parseSidecar(name) ?: return null
    // Numbered sidecars are parsed but never acted on here.
    if (s.ordinal != 0) return null
    return when (s.marker) {
        // An entry sidecar counts only for the folder, so "<stem>.entry.<ext>" yields null.
        MARKER_ENTRY -> if (s.prefix.isEmpty()) Sidecar.FolderEntry else null
        MARKER_SELECT -> if (s.prefix.isEmpty()) Sidecar.FolderSelect else Sidecar.LeafSelect(s.prefix)
        MARKER_TITLE -> if (s.prefix.isEmpty()) Sidecar.FolderTitle else Sidecar.LeafTitle(s.prefix)
        else -> null
    }
}

/** `<dir>/.fendeno-jukebox/`. */
fun sidecarDir(dir: File): File = File(dir, SIDECAR_DIR)

/** The directory a node's sidecars live in: the dir itself, or the file's parent. */
fun sidecarHome(node: Node): File = if (node.isBranch) node.file else node.file.parentFile!!

/** A node's stem under its home directory: "" for branches, the file stem for leaves. */
fun sidecarPrefix(node: Node): String = if (node.isBranch) "" else stemOf(node.file.name)

/** The title sidecar of a node: a folder's `title.txt`, a leaf's `<stem>.title.txt`. */
fun titleSidecar(node: Node): File = titleFile(sidecarHome(node), sidecarPrefix(node))

/** Title file for a stem under a home dir; an empty prefix gives the folder's own title. */
fun titleFile(dir: File, prefix: String) =
    File(sidecarDir(dir), if (prefix.isEmpty()) "title.txt" else "$prefix.title.txt")

/** All sidecar files of a directory that attach to [stem] ("" for the folder's own). */
fun sidecarsOf(dir: File, stem: String): List<File> =
    (sidecarDir(dir).listFiles() ?: emptyArray()).filter { f ->
        f.isFile && parseSidecar(f.name)?.prefix == stem
    }
