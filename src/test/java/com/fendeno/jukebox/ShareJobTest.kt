/*
 * Tests sharing the jukebox library: the settings switch with its foreground service, and the HTTP
 * API that the page uses. startShareServer reaches Share's private server setup on a free port.
 * ShareWeb plays the browser, keeping the login token and sending it as a bearer header on later
 * calls. The second test logs in, lists and fetches files, uploads, renames and deletes, records
 * cue takes and patches settings. After each change it checks both the files on disk and the app's
 * scanned library tree, and shareWav builds the browser recordings that the take endpoints clean
 * and store.
 */
package com.fendeno.jukebox

import android.app.Notification
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProvider
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.playback.Gain
import com.fendeno.jukebox.recorder.Wav
import com.fendeno.jukebox.share.Share
import com.fendeno.jukebox.share.ShareServer
import com.fendeno.jukebox.share.ShareState
import com.fendeno.jukebox.ui.AppViewModel
import com.fendeno.jukebox.ui.Screen
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A ShareServer wired exactly as Share wires it (its private startServer), on a free port. */
internal fun startShareServer(share: Share, secure: Boolean = false): ShareServer =
    Share::class.java.getDeclaredMethod("startServer", Int::class.java, Boolean::class.java)
        .apply { isAccessible = true }.invoke(share, 0, secure) as ShareServer

/** The page's side of the share: HTTP on 127.0.0.1 only. */
internal class ShareWeb(private val base: String, private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }) {
    // Set by a successful login(); every later call sends it as a bearer token.
    var token: String? = null
    // The Set-Cookie header of the most recent response, or null when that response had none.
    var lastCookie: String? = null

    // Returns the status code and body text. The request is actually sent when responseCode is
    // read.
    fun call(method: String, path: String, body: ByteArray? = null, cookie: String? = null): Pair<Int, String> {
        val c = open(URL(base + path))
        c.requestMethod = method
        // Asks the server to close the connection after each response, so no connection is kept
        // between calls.
        c.setRequestProperty("Connection", "close")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        cookie?.let { c.setRequestProperty("Cookie", it) }
        // A body, when given, is sent as a fixed-length stream of its exact size.
        if (body != null) {
            c.doOutput = true
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
        }
        val code = c.responseCode
        lastCookie = c.getHeaderField("Set-Cookie")
        // For status 400 and up the body is read from the error stream, because the input stream
        // throws for error codes. A missing stream gives empty text.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        return code to text
    }

    // An empty body parses as an empty object, so JSONObject does not fail on it.
    fun json(method: String, path: String, body: String? = null) =
        call(method, path, body?.toByteArray()).let { (code, s) -> code to JSONObject(s.ifEmpty { "{}" }) }

    // The PIN is the raw request body. The token is kept only on 200, so a refused login leaves
    // any earlier token in place.
    fun login(pin: String = "000000") = json("POST", "/api/login", pin).also { (code, o) -> if (code == 200) token = o.getString("token") }
}

/**
 * Form-encodes a query value, so a space becomes + and / becomes %2F.
 */
internal fun shareQuery(s: String): String = URLEncoder.encode(s, "UTF-8")

/** A mono 16-bit WAV: silence, a square tone of peak [peak], silence. */
internal fun shareWav(peak: Int, rate: Int = 8000): ByteArray {
    // 4800 samples: silence, then samples 2000 until 2800 alternating between +peak and −peak,
    // then silence.
    val samples = ShortArray(4800) { i -> if (i in 2000 until 2800) (if (i % 2 == 0) peak else -peak).toShort() else 0 }
    // WAV PCM data is little-endian.
    val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }
    // The header gets the data size in bytes, which is 9600 here.
    return Wav.header(samples.size * 2, rate) + pcm.array()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ShareJobTest {
    /** Lets the app's background work (IO threads, then the main looper) finish, for at most 5 s. */
    private fun until(host: AndroidHost, done: () -> Boolean) = host.until("the share", done)

    /** The settings switch starts ShareService and Share; here (no site-local address) the row shows the error. */
    @Test
    fun switchStartsShareServiceAndRowShowsState() {
        // This test manages its own host and activity and tears both down in finally.
        val host = AndroidHost()
        host.grantAllFilesAccess()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val vm = ViewModelProvider(controller.get())[AppViewModel::class.java]
            // Idles first, so the screen reflects the latest state.
            fun texts(): List<String> { host.idle(); return AndroidHost.screenTexts(controller.get().window.decorView) }
            until(host) { vm.ui.screen == Screen.Browse }
            vm.openAdmin()
            // Six zeros, the default PIN, open settings.
            repeat(6) { vm.pinDigit(0) }
            assertEquals(Screen.Settings, vm.ui.screen)

            vm.setShare(true)
            host.idle()
            assertTrue(host.app.settings.share)
            val service = host.shareService!!.get()
            // Robolectric offers no site-local address, so Share reports this error.
            until(host) { host.app.share.state.error != null }
            assertEquals("no Wi-Fi address", host.app.share.state.error)
            assertTrue(texts().contains("Sharing failed: no Wi-Fi address"))

            // A running share lists its addresses on the row.
            Share::class.java.getDeclaredMethod("setState", ShareState::class.java).apply { isAccessible = true }
                .invoke(host.app.share, ShareState(running = true, port = 8080, securePort = 8443, address = "10.1.2.3", service = "jukebox.local"))
            // After the private setState fakes a running share, the row lists the service name and
            // the address over HTTP, and the address with the secure port over HTTPS.
            val running = texts()
            for (url in listOf("http://jukebox.local:8080/", "http://10.1.2.3:8080/", "https://10.1.2.3:8443/"))
                assertTrue(url, running.contains(url))

            // The foreground notification's stop action turns sharing off and stops the service.
            val n: Notification = shadowOf(service).lastForegroundNotification
            assertEquals("Sharing the jukebox library", n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
            assertEquals("Stop sharing", n.actions.single().title.toString())
            // Firing the notification's single action is what turns sharing off.
            n.actions.single().actionIntent.send()
            host.idle()
            assertFalse(host.app.settings.share)
            assertTrue(shadowOf(service).isStoppedBySelf)
            host.shareService!!.destroy(); host.shareService = null // Android destroys a service that stopped itself
            // With the service destroyed, the share state is back to its default, and the row
            // shows no URL or error.
            assertEquals(ShareState(), host.app.share.state)
            assertFalse(texts().any { it.startsWith("http") || it.startsWith("Sharing failed") })
        } finally {
            controller.pause().stop().destroy()
            host.close()
        }
    }

    /** The page's API, served as Share serves it: every change lands on disk and reaches the app's library. */
    @Test
    fun pageManagesLibraryAndReachesTheApp() {
        val host = AndroidHost()
        val app = host.app
        val root = app.libraryRoot
        val animals = File(root, "01 Animals").apply { mkdirs() }
        File(animals, "cover.jpg").writeBytes(byteArrayOf(1))
        // 3000 distinct bytes, so the download length can be checked.
        File(animals, "01 Cat.mp3").writeBytes(ByteArray(3000) { it.toByte() })
        // A .png with the track's base name serves as its cover.
        File(animals, "01 Cat.png").writeBytes(byteArrayOf(2))
        File(animals, ".fendeno-jukebox").mkdirs()
        // The title sidecar is named after the track's file name.
        File(animals, ".fendeno-jukebox/01 Cat.title.txt").writeText("Kitty\n")
        // The scan runs before the server starts, so the library tree exists for the first list.
        runBlocking { app.library.scan() }
        // Port 0 lets the server take a free port, and listeningPort reports which one.
        val server = startShareServer(app.share)
        val web = ShareWeb("http://127.0.0.1:${server.listeningPort}")
        fun names(dir: File): List<String> {
            // Depth-first search for dir's node; the !! fails if the node is missing from the
            // tree.
            fun find(n: Node): Node? = if (n.file == dir) n else n.children.firstNotNullOfOrNull(::find)
            return find(app.library.tree!!)!!.children.map { it.file.name }
        }
        // Idles for 400 ms so the change is picked up, then polls until check holds.
        fun settled(check: () -> Boolean) = host.idle(400).also { until(host, check) }
        try {
            web.call("GET", "/").let { (code, page) -> assertEquals(200, code); assertTrue(page.contains("<html", ignoreCase = true)) }
            // A wrong PIN gets 403 and no token.
            assertEquals(403, web.login("123456").first)
            val (ok, login) = web.login()
            assertEquals(200, ok)
            // The login also sets a cookie carrying the same token.
            assertTrue(web.lastCookie!!.startsWith("token=${login.getString("token")};"))
            // The cookie alone lets the page in.
            val cookieOnly = ShareWeb("http://127.0.0.1:${server.listeningPort}")
            // A second client with no bearer token gets in with the cookie alone.
            assertEquals(200, cookieOnly.call("GET", "/api/list?path=", cookie = "token=${web.token}").first)

            // The top-level entry has its title without the number prefix and its cover as a
            // library-relative path.
            val top = web.json("GET", "/api/list?path=").second.getJSONArray("entries").getJSONObject(0)
            assertEquals("Animals", top.getString("title"))
            assertEquals("01 Animals/cover.jpg", top.getString("cover"))
            val cat = web.json("GET", "/api/list?path=${shareQuery("01 Animals")}").second.getJSONArray("entries").getJSONObject(0)
            assertEquals("01 Cat.mp3", cat.getString("name"))
            assertEquals("Kitty", cat.getString("title"))
            // Inside a folder, the cover is the name of the image file beside the track.
            assertEquals("01 Cat.png", cat.getString("cover"))
            web.call("GET", "/api/file?path=${shareQuery("01 Animals/01 Cat.mp3")}").let { (code, body) ->
                assertEquals(200, code); assertEquals(3000, body.length)
            }

            // Upload: on disk, then in the app's tree once the change settles.
            assertEquals(200, web.call("PUT", "/api/file?path=${shareQuery("01 Animals/02 Dog.mp3")}", ByteArray(500)).first)
            // The upload is on disk at once, but it reaches the tree only after the change
            // settles.
            assertEquals(500L, File(animals, "02 Dog.mp3").length())
            settled { "02 Dog.mp3" in names(animals) }

            // An empty path creates the folder at the library root.
            assertEquals(200, web.call("POST", "/api/folder?path=&name=Songs").first)
            assertTrue(File(root, "Songs").isDirectory)
            // Rename carries the title sidecar; delete drops it.
            assertEquals(200, web.call("POST", "/api/rename?path=${shareQuery("01 Animals/01 Cat.mp3")}&name=${shareQuery("03 Kitten.mp3")}").first)
            // Renaming the track moves its title sidecar to the new name.
            assertTrue(File(animals, ".fendeno-jukebox/03 Kitten.title.txt").isFile)
            assertFalse(File(animals, ".fendeno-jukebox/01 Cat.title.txt").exists())
            assertEquals(200, web.call("DELETE", "/api/file?path=${shareQuery("01 Animals/03 Kitten.mp3")}").first)
            // Deleting the track removes its sidecar too.
            assertFalse(File(animals, ".fendeno-jukebox/03 Kitten.title.txt").exists())
            settled { names(animals) == listOf("02 Dog.mp3") && names(root).contains("Songs") }
            // A change reported while a batch is scanning leaves none of that batch unscanned.
            for (f in listOf("01 Animals/04 Cow.mp3", "Songs/01 Sun.mp3")) web.call("PUT", "/api/file?path=${shareQuery(f)}", ByteArray(10))
            host.idle(400)
            // Calls Share's private change handler for one folder while the earlier batch may
            // still be scanning. Both folders must still end up rescanned.
            Share::class.java.getDeclaredMethod("onChanged", File::class.java).apply { isAccessible = true }.invoke(app.share, animals)
            settled { "04 Cow.mp3" in names(animals) && names(File(root, "Songs")) == listOf("01 Sun.mp3") }

            // Takes: a browser recording is cleaned and saved; the first is active, the next an alternate.
            val slot = "path=${shareQuery("01 Animals")}&marker=select"
            // The first take for a marker becomes the active select.wav.
            assertEquals("select.wav", JSONObject(web.call("PUT", "/api/take?$slot", shareWav(1000)).second).getString("name"))
            val saved = Wav.read(File(animals, ".fendeno-jukebox/select.wav").readBytes())!!
            // The take is trimmed below the upload's 4800 samples and normalised from peak 1000 to
            // above 29000.
            assertTrue(saved.samples.size < 4800 && saved.samples.maxOf { it.toInt() } > 29000)
            // With an active take present, the next take is stored as select-1.wav.
            val second = web.call("PUT", "/api/take?$slot", shareWav(500)).second
            assertEquals("select-1.wav", JSONObject(second).getString("name"))
            // Both takes are listed, one of them active.
            web.json("GET", "/api/takes?$slot").second.let { assertEquals(2, it.getJSONArray("takes").length()); assertTrue(it.getBoolean("hasActive")) }
            // Using select-1 makes it select.wav and moves the previous active take to
            // select-2.wav.
            assertEquals(200, web.call("POST", "/api/take/use?$slot&name=select-1.wav").first)
            assertTrue(File(animals, ".fendeno-jukebox/select-2.wav").isFile)
            assertEquals(200, web.call("DELETE", "/api/take?$slot&name=select-2.wav").first)
            // Deleting select-2 leaves only the active take.
            assertEquals(listOf("select.wav"), web.json("GET", "/api/takes?$slot").second.getJSONArray("takes").let { a -> List(a.length()) { a.getJSONObject(it).getString("name") } })
            // The app's tree picks up the folder's new select cue.
            settled { app.library.tree!!.children.first { it.file == animals }.selectCue?.name == "select.wav" }

            // Settings: read, a bad field changes nothing, a good patch applies at once.
            assertEquals(100, web.json("GET", "/api/settings").second.getInt("maxVolume"))
            // quietFrom 25:00 is not a valid time, so the patch is refused with 400 and the error
            // names that field.
            web.json("POST", "/api/settings", """{"maxVolume":50,"quietFrom":"25:00"}""").let { (code, o) ->
                assertEquals(400, code); assertEquals("quietFrom", o.getString("error"))
            }
            // A refused patch applies none of its fields, not even the valid maxVolume.
            assertEquals(100, app.settings.maxVolume)
            val (set, now) = web.json("POST", "/api/settings", """{"maxVolume":50,"quietFrom":"21:30","allowVideos":false}""")
            assertEquals(200, set)
            assertEquals("21:30", now.getString("quietFrom"))
            assertEquals(50, app.settings.maxVolume)
            // Times are stored as minutes since midnight: 21 × 60 + 30 = 1290.
            assertEquals(21 * 60 + 30, app.settings.quietFrom)
            assertFalse(app.settings.allowVideos)
            host.idle()
            // After idling, the new cap of 50 has reached the player gain.
            assertEquals(0.4f, Gain.volume, 0.001f)
        } finally {
            // Stops the server, closes the host and resets the global Gain volume.
            server.stop()
            host.close()
            Gain.volume = 0.8f
        }
    }
}
