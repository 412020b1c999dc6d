package com.fendeno.jukebox.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Holds the scanned folder tree; the UI drills into it via [resolve] (a path is a list of folders,
 * one per level). [scanning] flips while a scan is in flight. Rescans are targeted — we re-walk only
 * the changed subtree and splice it back in, so the rest of the tree is kept.
 */
class LibraryRepository(
    val root: File,
    private val rootName: () -> String,
    private val scanner: Scanner,
) {
    var tree: Node? by mutableStateOf(null)
        private set

    var scanning: Boolean by mutableStateOf(false)
        private set

    /** Files that failed to play. */
    var unplayable: Set<File> by mutableStateOf(emptySet())
        private set

    /** Records [file] as unplayable. */
    fun markUnplayable(file: File) {
        // A new set is assigned so the state change is observed. Re-marking a file leaves the
        // contents unchanged.
        unplayable = unplayable + file
    }

    /** Re-walks the full tree; wholesale replacement of the tree. */
    suspend fun scan() {
        // The finally block clears this flag even when the scan throws or is cancelled.
        scanning = true
        try {
            tree = withContext(Dispatchers.IO) { scanner.scan(root, rootName()) }
        } finally {
            scanning = false
        }
    }

    /**
     * Re-walks the subtree of the nearest ancestor of [dir] (or [dir] itself) that is in the tree and
     * splices it in. Falls back to a full scan when there is no tree yet, when no such ancestor exists,
     * or when it is the root itself.
     */
    suspend fun rescanDir(dir: File) {
        val t = tree ?: return scan()
        // Walks up through parents and stops at the root. A dir outside the root runs out of
        // parents, so find yields null and a full scan follows. Example: for root/A/B/new with
        // root/A/B in the tree, the target is root/A/B.
        val target = generateSequence(dir) { f -> if (f == t.file) null else f.parentFile }
            .find { f -> f == t.file || findNode(t, f) != null } ?: return scan()
        if (target == t.file) return scan()
        tree = withContext(Dispatchers.IO) { scanner.scanDir(target, cleanName(target.name)) }
            .let { replace(t, target, it) }
    }

    private fun findNode(node: Node, file: File): Node? {
        if (node.file == file) return node
        // Appending the separator prunes foreign subtrees and keeps root/Ab from matching under
        // root/A.
        if (!file.path.startsWith(node.file.path + File.separator)) return null
        return node.children.firstNotNullOfOrNull { findNode(it, file) }
    }

    private fun replace(t: Node, dir: File, node: Node): Node {
        if (t.file == dir) return node
        if (!dir.path.startsWith(t.file.path + File.separator)) return t
        val updated = t.children.map { replace(it, dir, node) }
        // Only the level holding the replaced dir is re-sorted, since its new name may move it.
        val kids = if (updated.any { it.file == dir }) updated.sortedWith(folderOrder) else updated
        return t.withChildren(kids)
    }

    /** Branch chain from the root down to [files] ([] = root); a stale entry truncates the path there. */
    fun resolve(files: List<File>): List<Node> {
        val t = tree ?: return emptyList()
        val out = mutableListOf(t)
        var cur = t
        // The first entry stands for the root and is skipped. The chain always starts with the
        // tree root.
        for (f in files.drop(1)) {
            val next = cur.children.firstOrNull { it.file == f } ?: return out
            out.add(next)
            cur = next
        }
        return out
    }

    /** (folders, tracks) in the whole tree. */
    fun counts(): Pair<Int, Int> {
        var folders = 0
        var tracks = 0
        // The root itself is not counted, and with no tree the result is (0, 0).
        fun walk(n: Node) {
            for (c in n.children) {
                if (c.isBranch) {
                    folders++
                    walk(c)
                } else tracks++
            }
        }
        tree?.let { walk(it) }
        return folders to tracks
    }
}
