package com.fendeno.jukebox.share

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fendeno.jukebox.library.LibraryRepository
import com.fendeno.jukebox.playback.Playback
import com.fendeno.jukebox.playback.QuietHours
import com.fendeno.jukebox.settings.Settings
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The on-LAN share. Three things, one lifecycle: the HTTP/HTTPS server, the
 * discovery advertisement, and the bridge that turns a change on the other
 * end back into something the library indexes.
 */
class Share(
    private val context: Context,
    private val settings: Settings,
    internal val library: LibraryRepository,
    internal val playback: Playback,
) {
    var state by mutableStateOf(ShareState())
        private set

    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val discovery = Discovery(context)
    private val auth = Auth { settings.pin }

    private var server: ShareServer? = null
    private var secureServer: ShareServer? = null

    /** Folders that changed while a batch was accumulating. */
    internal val pending = mutableSetOf<File>()
    private var flush: Job? = null

    fun start() {
        if (state.running || state.starting) return
        state = ShareState(starting = true)
        scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { open() } }
            // A stop() while the servers were opening has ended the start: what opened is released.
            result.onSuccess { if (state.starting) state = it else stopQuietly() }.onFailure {
                // Release whatever open() had already started, such as the plain server when
                // discovery failed.
                stopQuietly()
                state = ShareState(error = it.message ?: it.javaClass.simpleName)
            }
        }
    }

    fun stop() {
        stopQuietly()
        state = ShareState()
    }

    /** Blocking, so it never runs on the main thread. */
    private fun open(): ShareState {
        val wifi = Discovery.localAddress()
            ?: throw IOException("no Wi-Fi address")

        val plain = startServer(PORT, secure = false)
        server = plain

        // The secure server is optional. If it fails to start, the share runs without it and
        // securePort stays 0.
        val tls = runCatching { startServer(SECURE_PORT, secure = true) }
            .onFailure { Log.w("Jukebox", "secure share did not start", it) }
            .getOrNull()
        secureServer = tls

        val svc = discovery.start(wifi, plain.listeningPort)

        return ShareState(
            running = true,
            port = plain.listeningPort,
            securePort = tls?.listeningPort ?: 0,
            address = wifi.hostAddress,
            service = svc,
        )
    }

    private fun startServer(preferred: Int, secure: Boolean): ShareServer {
        val root = library.root
        val factory = if (secure) Tls.serverSocketFactory() else null

        // Prefer the given port, fall back to any free one.
        for (port in listOf(preferred, 0)) {
            val candidate = ShareServer(
                port = port,
                root = root,
                assets = context.assets,
                auth = auth,
                settings = bridge,
                onChanged = ::onChanged,
            )
            factory?.let { candidate.makeSecure(it, null) }
            try {
                candidate.start(5000, false)
                return candidate
            } catch (_: IOException) {
                candidate.stop()
            }
        }
        throw IOException("no port")
    }

    private val bridge = object : ShareServer.SettingsBridge {
        override fun read(): JSONObject = JSONObject()
            .put("quietEnabled", settings.quietEnabled)
            .put("quietFrom", QuietHours.label(settings.quietFrom))
            .put("quietUntil", QuietHours.label(settings.quietUntil))
            .put("maxVolume", settings.maxVolume)
            .put("allowVideos", settings.allowVideos)
            .put("sleepMinutes", settings.sleepMinutes)

        // Validate before writing anything: a half-applied body must not exist.
        override fun write(o: JSONObject): String? {
            // Each check returns the name of the first bad field, and nothing has been written
            // yet. A missing field gives null and is left unchanged.
            val from = if (o.has("quietFrom")) QuietHours.parse(o.optString("quietFrom"))
                ?: return "quietFrom" else null
            val until = if (o.has("quietUntil")) QuietHours.parse(o.optString("quietUntil"))
                ?: return "quietUntil" else null
            // The -1 default falls outside 20..100, so a value that isn't a number is rejected.
            val cap = if (o.has("maxVolume")) o.optInt("maxVolume", -1).takeIf { it in 20..100 }
                ?: return "maxVolume" else null
            val sleep = if (o.has("sleepMinutes")) o.optInt("sleepMinutes", -1)
                .takeIf { it in listOf(0, 15, 30, 60) } ?: return "sleepMinutes" else null

            // optBoolean reads a value that isn't a boolean as false.
            if (o.has("quietEnabled")) settings.quietEnabled = o.optBoolean("quietEnabled")
            from?.let { settings.quietFrom = it }
            until?.let { settings.quietUntil = it }
            cap?.let { settings.maxVolume = it }
            if (o.has("allowVideos")) settings.allowVideos = o.optBoolean("allowVideos")
            sleep?.let { settings.sleepMinutes = it }

            // Apply now.
            scope.launch {
                playback.applyVolume()
                playback.quiet.check()
                sleep?.let { playback.sleep.arm(it) }
            }
            return null
        }
    }

    /** Rescan a changed folder, not the whole library. */
    private fun onChanged(dir: File) {
        // Settle before scanning so changes that land together are rescanned once.
        scope.launch {
            pending += dir
            // Each new change cancels the waiting flush and restarts the 400 ms timer. A burst of
            // changes therefore ends in one rescan pass.
            flush?.cancel()
            flush = launch {
                delay(400)
                // Take a snapshot and clear it only once every folder is scanned: a change that
                // arrives during the scan cancels it and leaves the whole batch to the next one.
                val dirs = pending.toList()
                for (target in dirs) {
                    // A child is covered by its parent; scan each tree once.
                    if (dirs.any { it != target && target.path.startsWith(it.path + File.separator) }) continue
                    library.rescanDir(target)
                }
                pending -= dirs
            }
        }
    }

    /**
     * Each stop is wrapped separately so one failure doesn't leave the other server running. This
     * is safe to call when nothing was started.
     */
    private fun stopQuietly() {
        discovery.stop()
        server?.runCatching { stop() }
        server = null
        secureServer?.runCatching { stop() }
        secureServer = null
    }

    private companion object {
        const val PORT = 8080
        const val SECURE_PORT = 8443
    }
}
