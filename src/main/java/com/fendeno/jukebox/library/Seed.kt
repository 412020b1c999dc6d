package com.fendeno.jukebox.library

import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * Unpack the bundled sample library ([ASSET], a zip in the app's assets) into
 * [root] on first run. Nothing happens if [root] already exists; failures while
 * unpacking are swallowed.
 */
object Seed {
    private const val ASSET = "sample-library.zip"

    fun ensureSeeded(root: File, assets: AssetManager) {
        if (root.exists() || !root.mkdirs()) return   // a library is already there, or none could be made
        // The trailing separator stops a sibling such as "root2" from passing the prefix check. An
        // entry that resolves to root itself is skipped as well.
        val prefix = root.canonicalPath + File.separator
        // root already exists by this point, so a failed or partial unpack is never retried on a
        // later run.
        runCatching {
            assets.open(ASSET).use { raw ->
                ZipInputStream(raw).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        val out = File(root, entry.name)
                        if (!out.canonicalPath.startsWith(prefix)) continue   // zip-slip: stay inside root
                        if (entry.isDirectory) {
                            out.mkdirs()
                        } else {
                            out.parentFile?.mkdirs()
                            FileOutputStream(out).use { zip.copyTo(it) }
                        }
                        zip.closeEntry()
                    }
                }
            }
        }
    }
}
