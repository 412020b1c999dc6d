/*
 * Serves a phone browser a single HTML page from the app assets and a JSON API over the folder
 * tree under root. serve routes each request: the page and login are open, and every other /api/
 * route needs a token from the Authorization header or the token cookie. Settings requests go to
 * SettingsBridge; all other API routes first resolve the path parameter against root and then
 * dispatch on URI and method. Take routes turn a folder or media file plus a marker into a Slot
 * and hand the work to Takes. Routes that change files report the affected folder through
 * onChanged.
 */
package com.fendeno.jukebox.share

import android.content.res.AssetManager
import com.fendeno.jukebox.library.MARKER_ENTRY
import com.fendeno.jukebox.library.MARKER_SELECT
import com.fendeno.jukebox.library.SIDECAR_DIR
import com.fendeno.jukebox.library.Sidecar
import com.fendeno.jukebox.library.classifySidecar
import com.fendeno.jukebox.library.cleanName
import com.fendeno.jukebox.library.isMediaName
import com.fendeno.jukebox.library.sidecarDir
import com.fendeno.jukebox.library.sidecarsOf
import com.fendeno.jukebox.library.stemOf
import com.fendeno.jukebox.library.titleFile
import com.fendeno.jukebox.recorder.Pcm
import com.fendeno.jukebox.recorder.Takes
import com.fendeno.jukebox.recorder.Wav
import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The LAN mini-web-app: the player's library, served to a phone browser
 * over Wi-Fi — browse, play, upload, record takes. The API is guarded by
 * one shared PIN ([Auth]).
 *
 * Escape attempts ("..", absolute, resolving outside the root) are refused
 * by [Paths.resolveUnder]. Uploads go to a temp file and are then renamed
 * into place; files are served as streams.
 */
class ShareServer(
    port: Int,
    private val root: File,
    private val assets: AssetManager,
    private val auth: Auth,
    private val settings: SettingsBridge,
    private val onChanged: (File) -> Unit,   // called with the folder that changed
) : NanoHTTPD(port) {

    /** What the Settings route reads and writes. */
    interface SettingsBridge {
        /** The current settings as JSON. */
        fun read(): JSONObject
        /** Applies the patch; null on success, otherwise the reason string. */
        fun write(o: JSONObject): String?
    }

    /**
     * Order matters: login is matched before the /api/ prefix, so it is reachable without a token.
     * For example, GET /api/list with no token gets 401 {"error":"pin"}, and because that status
     * is not OK the connection is then closed.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        return try {
            when {
                uri == "/" || uri == "/index.html" -> page()
                // Only POST counts as a login. GET /api/login falls into the /api/ branch, so it
                // needs a token and then ends as 404 in api().
                uri == "/api/login" && session.method == Method.POST -> login(session)
                uri.startsWith("/api/") -> {
                    // Settings is checked before api(), so it needs no path parameter.
                    if (!authorized(session)) {
                        json(Response.Status.UNAUTHORIZED, JSONObject().put("error", "pin"))
                    } else if (uri == "/api/settings") settingsRoute(session)
                    else api(session, uri)
                }
                else -> text(Response.Status.NOT_FOUND, "not found")
            }
        } catch (e: Exception) {
            // Errors reach the browser as JSON, never as a stack trace.
            json(Response.Status.INTERNAL_ERROR, JSONObject().put("error", e.message ?: "error"))
        }.also {
            // A refusal may leave the body unread: the connection ends, so it is never read as the next request.
            if (it.status != Response.Status.OK) it.closeConnection(true)
        }
    }

    // --- auth -------------------------------------------------------------

    private fun page(): Response {
        // The whole asset is read on every request, which gives the exact length for the
        // fixed-length response.
        val html = assets.open("web/index.html").use { it.readBytes() }
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8",
            html.inputStream(), html.size.toLong())
    }

    /**
     * The trimmed request body, capped at 64 bytes, is the PIN. Ok returns the token both in JSON
     * and as a cookie, Wrong gives 403, and Locked gives 429 with the seconds to wait.
     */
    private fun login(session: IHTTPSession): Response =
        when (val r = auth.login(body(session, 64).toString(Charsets.UTF_8).trim())) {
            is Auth.Login.Ok -> json(Response.Status.OK, JSONObject().put("token", r.token))
                .also { resp ->
                    // HttpOnly so page scripts never see it; SameSite=Strict
                    // so cross-site requests never carry it.
                    resp.addHeader("Set-Cookie", "token=${r.token}; Path=/; SameSite=Strict; HttpOnly")
                }
            Auth.Login.Wrong ->
                json(Response.Status.FORBIDDEN, JSONObject().put("error", "wrong"))
            is Auth.Login.Locked ->
                json(Response.Status.TOO_MANY_REQUESTS,
                    JSONObject().put("error", "locked").put("seconds", r.seconds))
        }

    /**
     * NanoHTTPD stores header names in lowercase, hence the lookup key. A header holding only
     * "Bearer " trims to empty and falls back to the cookie. Any failure while reading the cookie
     * counts as no cookie.
     */
    private fun authorized(session: IHTTPSession): Boolean {
        val header = session.headers["authorization"]
            ?.removePrefix("Bearer ")?.trim()
        val cookie = runCatching { session.cookies.read("token") }.getOrNull()
        // auth.valid receives null when neither source yields a token.
        return auth.valid(header?.takeIf { it.isNotEmpty() } ?: cookie)
    }

    // --- routes -----------------------------------------------------------

    private fun api(session: IHTTPSession, uri: String): Response {
        // A missing path parameter becomes the empty string and is passed to resolveUnder as it
        // is.
        val rel = session.parameters["path"]?.firstOrNull().orEmpty()
        // A refused path gives 400 before any route is matched, so even an unknown URI with a bad
        // path gets 400 rather than 404.
        val target = Paths.resolveUnder(root, rel)
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "path"))

        // /api/file and /api/take are each shared by several methods, so both the URI and the
        // method must match.
        return when {
            uri == "/api/list" && session.method == Method.GET -> list(rel, target)
            uri == "/api/file" && session.method == Method.GET -> file(target)
            uri == "/api/file" && session.method == Method.PUT -> upload(session, target)
            uri == "/api/file" && session.method == Method.DELETE -> delete(target)
            uri == "/api/folder" && session.method == Method.POST -> folder(session, target)
            uri == "/api/rename" && session.method == Method.POST -> rename(session, target)
            uri == "/api/takes" && session.method == Method.GET -> takes(session, target)
            uri == "/api/take" && session.method == Method.PUT -> takeUpload(session, target)
            uri == "/api/take/use" && session.method == Method.POST -> takeUse(session, target)
            uri == "/api/take" && session.method == Method.DELETE -> takeDelete(session, target)
            else -> text(Response.Status.NOT_FOUND, "not found")
        }
    }

    // --- takes ------------------------------------------------------------

    private class Slot(val home: File, val prefix: String, val marker: String)

    /** Resolve the `?marker=select|entry` slot for a PATH: folder marker
     *  at a folder, `select` marker at a media file. Null = not a slot. */
    private fun slot(session: IHTTPSession, target: File): Slot? {
        /**
         * A missing marker gives null, which every take route turns into 400 "marker".
         */
        val marker = session.parameters["marker"]?.firstOrNull() ?: return null
        return when {
            // A folder slot has an empty prefix and accepts either marker. A media file's slot
            // lives in its parent folder, with the file's stem as prefix and only the select
            // marker. The entry marker at a media file, or any marker at a non-media file, yields
            // null.
            target.isDirectory && (marker == MARKER_SELECT || marker == MARKER_ENTRY) ->
                Slot(target, "", marker)
            target.isFile && isMediaName(target.name) && marker == MARKER_SELECT ->
                Slot(target.parentFile!!, stemOf(target.name), marker)
            else -> null
        }
    }

    /** Does the home's sidecar folder already hold a cue for this slot? */
    private fun hasActiveCue(s: Slot): Boolean =
        (sidecarDir(s.home).listFiles() ?: emptyArray()).any { f ->
            f.isFile && when (val k = classifySidecar(f.name)) {
                // Folder-level cues only count for folder slots, which are the ones with an empty
                // prefix. A leaf cue counts only when its stem equals the slot's prefix. A missing
                // sidecar folder lists as empty, so the answer is false.
                Sidecar.FolderEntry -> s.prefix.isEmpty() && s.marker == MARKER_ENTRY
                Sidecar.FolderSelect -> s.prefix.isEmpty() && s.marker == MARKER_SELECT
                is Sidecar.LeafSelect -> k.stem == s.prefix && s.marker == MARKER_SELECT
                else -> false
            }
        }

    /**
     * Returns the slot's takes with ordinal and active flag, and says separately whether a cue
     * already exists for the slot.
     */
    private fun takes(session: IHTTPSession, target: File): Response {
        val s = slot(session, target)
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "marker"))
        val arr = JSONArray()
        Takes.list(s.home, s.prefix, s.marker).forEach {
            arr.put(JSONObject().put("name", it.file.name)
                .put("ordinal", it.ordinal).put("active", it.active))
        }
        return json(Response.Status.OK, JSONObject()
            .put("takes", arr).put("hasActive", hasActiveCue(s)))
    }

    private fun takeUpload(session: IHTTPSession, target: File): Response {
        val s = slot(session, target)
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "marker"))
        // The length comes straight from the header instead of body()'s default of 0, so a missing
        // or non-integer length is refused with 400.
        val len = session.headers["content-length"]?.toIntOrNull()
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "length"))
        // Oversized takes are refused before any of the body is read. The unread bytes are dropped
        // because serve closes the connection on any non-OK status.
        if (len > MAX_TAKE_BYTES)
            return json(Response.Status.PAYLOAD_TOO_LARGE, JSONObject().put("error", "size"))
        // At most len bytes are read. A body that Wav.read cannot parse gives 400.
        val wav = Wav.read(body(session, len))
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "wav"))
        // Clean up the raw browser recording before saving it.
        val cleaned = Pcm.process(wav.samples, wav.rate)
        // The cue state is checked before saving and passed to Takes.save. The saved take's name
        // and active flag are echoed back.
        val t = Takes.save(s.home, s.prefix, s.marker, cleaned, wav.rate, hasActiveCue(s))
        onChanged(s.home)
        return json(Response.Status.OK, JSONObject()
            .put("name", t.file.name).put("active", t.active))
    }

    private fun takeUse(session: IHTTPSession, target: File): Response {
        val s = slot(session, target)
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "marker"))
        // The name must exactly match a file name from this slot's own take list, so a missing
        // name (empty string) or a take of another slot gives 404.
        val name = session.parameters["name"]?.firstOrNull().orEmpty()
        val take = Takes.list(s.home, s.prefix, s.marker)
            .firstOrNull { it.file.name == name }
            ?: return json(Response.Status.NOT_FOUND, JSONObject().put("error", "take"))
        val ok = Takes.promote(s.home, s.prefix, s.marker, take)
        if (ok) onChanged(s.home)
        // A failed promotion returns 500 with ok false, and onChanged is not called.
        return json(if (ok) Response.Status.OK else Response.Status.INTERNAL_ERROR,
            JSONObject().put("ok", ok))
    }

    private fun takeDelete(session: IHTTPSession, target: File): Response {
        val s = slot(session, target)
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "marker"))
        // Uses the same exact-name lookup as takeUse, so only takes listed for this slot can be
        // deleted.
        val name = session.parameters["name"]?.firstOrNull().orEmpty()
        val take = Takes.list(s.home, s.prefix, s.marker)
            .firstOrNull { it.file.name == name }
            ?: return json(Response.Status.NOT_FOUND, JSONObject().put("error", "take"))
        val ok = Takes.delete(take)
        if (ok) onChanged(s.home)
        return json(if (ok) Response.Status.OK else Response.Status.INTERNAL_ERROR,
            JSONObject().put("ok", ok))
    }

    /**
     * GET reads the settings and POST applies a patch; any other method gives 404. On success the
     * response is a fresh read, so the browser sees the stored state instead of its own patch.
     */
    private fun settingsRoute(session: IHTTPSession): Response {
        if (session.method == Method.GET) return json(Response.Status.OK, settings.read())
        if (session.method != Method.POST) return text(Response.Status.NOT_FOUND, "not found")
        // The body is capped at 4096 bytes. A longer body is cut off, and it then fails to parse
        // and gets 400 "json".
        val patch = runCatching { JSONObject(body(session, 4096).toString(Charsets.UTF_8)) }.getOrNull()
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "json"))
        val err = settings.write(patch)
        return if (err == null) json(Response.Status.OK, settings.read())
        else json(Response.Status.BAD_REQUEST, JSONObject().put("error", err))
    }

    /**
     * Entries are sorted by rank and then by lowercase name. For example, a folder "b", a file
     * "A.mp3" and an image "a.jpg" list as b, A.mp3, a.jpg.
     */
    private fun list(rel: String, dir: File): Response {
        if (!dir.isDirectory)
            return json(Response.Status.NOT_FOUND, JSONObject().put("error", "folder"))
        val files = (dir.listFiles() ?: emptyArray()).sortedWith(
            compareBy({ rank(it) }, { it.name.lowercase() }))
        val entries = JSONArray()
        // Image siblings serve as covers for same-stem media in the folder.
        val covers = files.filter { it.isFile && Paths.kindOf(it) == Paths.Kind.Image }
        for (f in files) {
            // Names starting with a dot are left out, including in-progress .upload-*.part files.
            if (f.name.startsWith(".")) continue
            val kind = Paths.kindOf(f)
            val e = JSONObject().put("name", f.name)
                .put("kind", kind.name.lowercase())
                .put("size", if (f.isFile) f.length() else 0L)
            when (kind) {
                Paths.Kind.Folder -> {
                    // A folder's title is the first non-blank line of its title file, or else its
                    // cleaned name.
                    e.put("title", titleOf(titleFile(f, ""))
                        ?: cleanName(f.name))
                    // A cover image inside the folder.
                    f.listFiles()?.firstOrNull { it.isFile && Paths.isCover(it) }
                        ?.let { e.put("cover", "${f.name}/${it.name}") }
                }
                Paths.Kind.Audio, Paths.Kind.Video -> {
                    val stem = stemOf(f.name)
                    e.put("title", titleOf(titleFile(dir, stem))
                        ?: cleanName(f.name))
                    // A media file's cover is a same-stem image that is not itself a folder cover.
                    // For example, "Song.mp3" next to "Song.jpg" gets cover "Song.jpg".
                    val cover = covers.firstOrNull {
                        stemOf(it.name) == stem && !Paths.isCover(it)
                    }
                    cover?.let { e.put("cover", it.name) }
                }
                Paths.Kind.Image -> e.put("isCover", Paths.isCover(f))
                Paths.Kind.Other -> Unit
            }
            entries.put(e)
        }
        // At the root the title is empty; elsewhere it follows the same title-file rule as
        // subfolders.
        return json(Response.Status.OK, JSONObject()
            .put("path", rel.trim())
            .put("title", if (rel.trim().isEmpty()) ""
                else (titleOf(titleFile(dir, "")) ?: cleanName(dir.name)))
            .put("entries", entries))
    }

    /**
     * Rank is the primary sort key: folders 0, audio and video 1, images 2, everything else 3.
     */
    private fun rank(f: File) = when (Paths.kindOf(f)) {
        Paths.Kind.Folder -> 0
        Paths.Kind.Audio, Paths.Kind.Video -> 1
        Paths.Kind.Image -> 2
        Paths.Kind.Other -> 3
    }

    /**
     * Gives null when the file is absent, unreadable or holds only blank lines.
     */
    private fun titleOf(f: File): String? = runCatching {
        if (f.isFile) f.readText().lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        else null
    }.getOrNull()

    private fun file(target: File): Response {
        // Directories and missing files both give 404.
        if (!target.isFile) return text(Response.Status.NOT_FOUND, "not found")
        // Streamed, never buffered — video can be large.
        val resp = newFixedLengthResponse(Response.Status.OK, Paths.mimeOf(target.name),
            target.inputStream(), target.length())
        // Lets the browser reuse the file for 60 seconds without storing it in shared caches.
        resp.addHeader("Cache-Control", "private, max-age=60")
        return resp
    }

    private fun upload(session: IHTTPSession, target: File): Response {
        val name = target.name
        // The root itself, or a final name that fails isSafeName, is refused.
        if (target == root || !Paths.isSafeName(name))
            return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "name"))
        val parent = target.parentFile ?: return json(Response.Status.BAD_REQUEST,
            JSONObject().put("error", "path"))
        // Every folder between the root and the target must have a safe
        // name; only the sidecar folder is allowed besides.
        for (seg in parent.relativeTo(root).path.split(File.separatorChar)) {
            // When the parent is root the relative path is "", which splits to one empty segment
            // and is skipped.
            if (seg.isNotEmpty() && seg != SIDECAR_DIR && !Paths.isSafeName(seg))
                return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "path"))
        }
        // Missing intermediate folders are created.
        if (!parent.isDirectory && !parent.mkdirs())
            return json(Response.Status.INTERNAL_ERROR, JSONObject().put("error", "folder"))
        // The length is read as a Long and is not capped here, unlike takes.
        var remaining = session.headers["content-length"]?.toLongOrNull()
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "length"))

        // Stream to <parent>/.upload-<name>.part, then rename into place:
        // a dropped connection never leaves a half-written media file.
        val tmp = File(parent, ".upload-${target.name}.part")
        // A failure anywhere in writing or renaming deletes the temp file and returns 500 with the
        // exception message.
        try {
            tmp.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                val input = session.inputStream
                while (remaining > 0) {
                    // Never reads past the declared length, so bytes that belong to a following
                    // request stay unread.
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                    if (n < 0) break
                    out.write(buf, 0, n)
                    remaining -= n
                }
                // Thrown inside use, so the temp file is closed before the catch deletes it.
                if (remaining > 0) throw IllegalStateException("short body")
            }
            // File.renameTo's behaviour with an existing destination depends on the platform, so
            // the old file is deleted first.
            if (target.exists()) target.delete()   // overwrite = replace
            if (!tmp.renameTo(target)) throw IllegalStateException("rename")
        } catch (e: Exception) {
            tmp.delete()
            return json(Response.Status.INTERNAL_ERROR, JSONObject().put("error", e.message ?: "upload"))
        }
        // A file in the sidecar folder counts as a change to the folder above it.
        onChanged(if (parent.name == SIDECAR_DIR) parent.parentFile!! else parent)
        // The size is read from the renamed file.
        return json(Response.Status.OK,
            JSONObject().put("ok", true).put("size", target.length()))
    }

    private fun delete(target: File): Response {
        // The root folder cannot be deleted.
        if (target == root)
            return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "root"))
        val parent = target.parentFile!!
        // Folders are deleted with all their contents; files are deleted singly.
        val ok = if (target.isDirectory) target.deleteRecursively() else target.delete()
        // Deleting a media file drops its sidecars.
        if (ok && !target.isDirectory && isMediaName(target.name)) {
            // Sidecars are removed only after the media file itself was deleted.
            for (sc in sidecarsOf(parent, stemOf(target.name))) sc.delete()
        }
        // Only a successful delete reports a change, and it reports the parent folder.
        if (ok) onChanged(parent)
        return json(if (ok) Response.Status.OK else Response.Status.INTERNAL_ERROR,
            JSONObject().put("ok", ok))
    }

    private fun folder(session: IHTTPSession, parent: File): Response {
        // Here the resolved path is the parent, and the new folder's trimmed name comes from the
        // name parameter.
        val name = session.parameters["name"]?.firstOrNull()?.trim().orEmpty()
        if (!parent.isDirectory || !Paths.isSafeName(name))
            return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "name"))
        val f = File(parent, name)
        // An existing folder counts as success, so repeating the request is harmless. mkdir
        // creates only the last level.
        val ok = f.isDirectory || f.mkdir()
        if (ok) onChanged(parent)
        return json(if (ok) Response.Status.OK else Response.Status.INTERNAL_ERROR,
            JSONObject().put("ok", ok))
    }

    private fun rename(session: IHTTPSession, target: File): Response {
        val name = session.parameters["name"]?.firstOrNull()?.trim().orEmpty()
        // The root, a missing target or an unsafe new name gives 400.
        if (target == root || !target.exists() || !Paths.isSafeName(name))
            return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "name"))
        // The rename stays inside the target's own folder.
        val dest = File(target.parentFile, name)
        if (dest.exists())
            // An existing destination gives 409 and is never overwritten.
            return json(Response.Status.CONFLICT, JSONObject().put("error", "exists"))
        val ok = target.renameTo(dest)
        // Renaming a media file carries its same-stem sidecars along.
        if (ok && dest.isFile && isMediaName(name)) {
            val oldStem = stemOf(target.name)
            val newStem = stemOf(name)
            val p = dest.parentFile!!
            for (sc in sidecarsOf(p, oldStem)) {
                // A sidecar named oldStem followed by a suffix S becomes newStem followed by the
                // same S. The result of each sidecar rename is not checked; the response reflects
                // only the main rename.
                val suffix = sc.name.substring(oldStem.length)
                sc.renameTo(File(sc.parentFile, newStem + suffix))
            }
        }
        if (ok) onChanged(target.parentFile!!)
        return json(if (ok) Response.Status.OK else Response.Status.INTERNAL_ERROR,
            JSONObject().put("ok", ok))
    }

    // --- helpers ----------------------------------------------------------

    private fun body(session: IHTTPSession, max: Int): ByteArray {
        // A missing or bad length reads as 0 and gives an empty array. A negative length is
        // clamped to 0, and anything over max is read only up to max.
        val len = session.headers["content-length"]?.toIntOrNull() ?: 0
        val buf = ByteArray(len.coerceIn(0, max))
        var got = 0
        // Loops because one read may return fewer bytes than asked. It stops early at end of
        // stream.
        while (got < buf.size) {
            val n = session.inputStream.read(buf, got, buf.size - got)
            if (n < 0) break
            got += n
        }
        // Only the bytes actually read are returned. For example, a length of 100 with a stream
        // that ends after 40 bytes yields 40 bytes.
        return buf.copyOf(got)
    }

    /**
     * API answers are marked no-store so token-guarded data is not kept in the browser cache.
     */
    private fun json(status: Response.Status, o: JSONObject) =
        newFixedLengthResponse(status, "application/json; charset=utf-8", o.toString())
            .apply { addHeader("Cache-Control", "no-store") }

    private fun text(status: Response.Status, s: String) =
        newFixedLengthResponse(status, "text/plain; charset=utf-8", s)

    /**
     * MAX_TAKE_BYTES is 16 MiB, which is 16777216 bytes, compared with the Content-Length before
     * any body is read.
     */
    private companion object {
        /** Hard ceiling for one WAV take from the browser. */
        const val MAX_TAKE_BYTES = 16 * 1024 * 1024
    }
}
