package com.fendeno.jukebox.library

import java.io.File

/**
 * Walks the content tree and builds the [Node] tree: folders become
 * [NodeKind.Branch], media files become [NodeKind.Leaf], and shared stems link
 * media, covers and sidecars together. Items are ordered by [folderOrder].
 */
class Scanner(private val bounds: CoverBounds) {

    /** Walks [root] and returns the tree; its branch title comes from [rootName]. */
    fun scan(root: File, rootName: String): Node = scanDir(root, rootName)

    fun scanDir(dir: File, displayName: String): Node {
        // Sorting by name makes "first match wins" deterministic. A null listing from an
        // unreadable path or a non-directory scans as empty.
        val children = dir.listFiles()?.toList().orEmpty().sortedBy { it.name }

        val covers = mutableListOf<File>()
        val entries = mutableListOf<Entry>()
        val selectByStem = HashMap<String, File>()
        val titleByStem = HashMap<String, String>()
        var folderCover: File? = null
        var entryCue: File? = null
        var selectCue: File? = null
        var folderTitle: String? = null

        // Sidecars first: folder title and cues, plus per-leaf select cues and
        // titles keyed by stem. The first match in name order wins.
        val sidecarFiles = sidecarDir(dir).listFiles().orEmpty().sortedBy { it.name }
        for (sc in sidecarFiles) {
            if (!sc.isFile) continue
            // A title sidecar that reads as blank or fails to read leaves the slot open for a
            // later file.
            when (val kind = classifySidecar(sc.name)) {
                Sidecar.FolderTitle -> if (folderTitle == null) folderTitle = readTitle(sc)
                Sidecar.FolderEntry -> if (entryCue == null) entryCue = sc
                Sidecar.FolderSelect -> if (selectCue == null) selectCue = sc
                is Sidecar.LeafSelect -> selectByStem.putIfAbsent(kind.stem, sc)
                is Sidecar.LeafTitle -> titleByStem[kind.stem] ?: readTitle(sc)?.let { titleByStem[kind.stem] = it }
                null -> {}
            }
        }

        for (f in children) {
            val name = f.name
            if (name.startsWith(".")) continue // hidden files/folders are never content
            when {
                f.isDirectory -> entries += Entry(scanDir(f, cleanName(name)))
                f.isFile && isImageName(name) -> {
                    if (isCoverName(name)) {
                        // Among several cover-named images, the alphabetically first becomes the
                        // folder cover, so "cover.jpg" wins over "folder.png".
                        if (folderCover == null) folderCover = f
                    } else {
                        covers.add(f)
                    }
                }
                f.isFile && isMediaName(name) -> entries += Entry(leaf(f))
            }
        }

        // Resolve each leaf's cover by stem. Branches already carry their own.
        val nodes = entries
            .map { e ->
                val n = e.node
                if (n.isBranch) return@map n
                val stem = stemOf(n.file.name)
                // Stems match case-sensitively. Cover-named images such as "cover.jpg" never reach
                // this list, so they serve only the folder.
                val cover = covers.firstOrNull { stemOf(it.name) == stem }
                // A non-empty leaf title sidecar overrides the display name.
                val title = titleByStem[stem]?.takeIf { it.isNotEmpty() } ?: n.name
                Node(
                    n.file, NodeKind.Leaf, title, n.isVideo,
                    cover, aspectOf(cover), entryCue = null, selectCue = selectByStem[stem], children = emptyList(),
                )
            }
            .sortedWith(folderOrder)
        return Node(
            dir, NodeKind.Branch, folderTitle?.takeIf { it.isNotEmpty() } ?: displayName, isVideo = false,
            folderCover, aspectOf(folderCover), entryCue, selectCue, nodes,
        )
    }

    private fun leaf(f: File) = Node(
        f, NodeKind.Leaf, cleanName(f.name), isVideoName(f.name),
        cover = null, coverAspect = CoverAspect.Square, entryCue = null, selectCue = null,
        children = emptyList(),
    )

    // Classifies the cover shape from its pixel bounds; falls back to square
    // when a cover cannot be read.
    private fun aspectOf(cover: File?): CoverAspect {
        // Any exception from bounds.of, or a null cover, yields Square instead of failing the
        // scan.
        val (w, h) = cover?.let { runCatching { bounds.of(it) }.getOrNull() } ?: return CoverAspect.Square
        if (w <= 0 || h <= 0) return CoverAspect.Square
        // The square band is symmetric in ratio, since 0.8 is 4/5 and 1.25 is 5/4. A 1600x900
        // cover gives 1.78, Landscape; 900x1600 gives 0.56, Portrait.
        val r = w.toFloat() / h
        return when {
            r < 0.8f -> CoverAspect.Portrait
            r > 1.25f -> CoverAspect.Landscape
            else -> CoverAspect.Square
        }
    }

    /** First non-blank line of a title sidecar (bounded read; `\r` stripped by the line split). */
    private fun readTitle(f: File): String? =
        runCatching { f.inputStream().use { it.readNBytes(TITLE_LIMIT) }.toString(Charsets.UTF_8) }
            .getOrNull()
            ?.lineSequence()
            ?.map { it.trim() }
            ?.firstOrNull { it.isNotEmpty() }

    private class Entry(val node: Node)

    private companion object {
        /** Sidecar title read cap in bytes. */
        const val TITLE_LIMIT = 64 * 1024
    }
}
