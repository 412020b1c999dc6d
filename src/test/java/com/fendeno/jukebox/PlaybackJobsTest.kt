package com.fendeno.jukebox

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionToken
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.playback.Gain
import com.fendeno.jukebox.playback.PlaybackService
import com.fendeno.jukebox.playback.QuietHours
import com.fendeno.jukebox.ui.AppViewModel
import com.fendeno.jukebox.ui.PinMode
import com.fendeno.jukebox.ui.Screen
import com.fendeno.jukebox.recorder.Wav
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Shared by the playback tests: media files, waiting, and what the screen and the service hold. */
internal object PlaybackKit {
    /** Writes [seconds] of 8 kHz mono 16-bit silence as a WAV file. */
    fun wav(f: File, seconds: Int = 10) {
        f.parentFile?.mkdirs()
        Wav.write(f, ShortArray(8000 * seconds), 8000)
    }

    /** Idles the main looper in small steps until [ok] holds (ExoPlayer runs on its own thread). */
    fun until(host: AndroidHost, what: String, ok: () -> Boolean) = host.until(what, ok)

    /** The player inside PlaybackService's MediaSession. */
    fun session(host: AndroidHost): Player =
        PlaybackService::class.java.getDeclaredField("session").apply { isAccessible = true }
            .get(host.playbackService!!.get()).let { (it as MediaSession).player }

    fun descriptions(root: View): List<String> =
        AndroidHost.semanticsNodes(root).flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PlaybackJobsTest {
    private val host = AndroidHost()
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    private lateinit var a: MainActivity
    private lateinit var vm: AppViewModel
    private lateinit var songs: List<Node>
    private val p: Player get() = PlaybackKit.session(host)

    @After
    fun close() {
        controllers.forEach { it.pause().stop().destroy() }
        host.close()
        Gain.volume = 0.8f; Gain.sleepFade = 1f; Gain.duck = 1f
    }

    private fun until(what: String, ok: () -> Boolean) = PlaybackKit.until(host, what, ok)
    private fun descs() = PlaybackKit.descriptions(a.window.decorView)
    private fun key(code: Int) = a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Songs A, B, C, a broken "Bad" and D in one folder; the app opens on it. */
    private fun open() {
        host.grantAllFilesAccess()
        val dir = File(host.app.libraryRoot, "01 Songs")
        listOf("01 A", "02 B", "03 C", "05 D").forEach { PlaybackKit.wav(File(dir, "$it.wav")) }
        File(dir, "04 Bad.wav").writeText("not a wav")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers += c
        a = c.get()
        vm = ViewModelProvider(a)[AppViewModel::class.java]
        until("library") { vm.library.tree != null && vm.ui.path.isNotEmpty() }
        val folder = vm.library.tree!!.children.single()
        vm.tapTile(folder); vm.tapTile(folder)
        songs = folder.children
    }

    /** Two taps play [song]; it is paused at once, so the queue stays where the test puts it. */
    private fun playPaused(song: Node) {
        vm.tapTile(song); vm.tapTile(song); vm.playback.togglePause()
        until("paused on ${song.name}") { p.playbackState == Player.STATE_READY && vm.playback.state.durationMs > 0 }
    }

    @Test
    fun play() {
        open()
        val seen = mutableListOf<Int>()
        p.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: androidx.media3.common.MediaItem?, reason: Int) {
                seen += p.currentMediaItemIndex
            }
        })
        playPaused(songs[1])
        assertEquals(songs.map { it.file.path }, (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId })
        assertEquals(listOf(1), seen)
        assertTrue(descs().containsAll(listOf("Open player", "Play", "Stop")))
        assertTrue("B" in AndroidHost.screenTexts(a.window.decorView))
        vm.playback.seekTo(0.5f)
        until("seek") { p.currentPosition == 5000L }
        vm.playback.prev()
        until("restart") { p.currentPosition == 0L && p.currentMediaItemIndex == 1 }
        vm.playback.prev()
        until("prev") { p.currentMediaItemIndex == 0 }
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_NEXT))
        until("key next") { p.currentMediaItemIndex == 1 }
        vm.playback.next()
        until("next") { vm.playback.state.current == songs[2] && p.currentMediaItemIndex == 2 }
        // The full player opens from the bar and collapses.
        vm.expandPlayer(); host.idle(100)
        assertTrue(vm.ui.playerExpanded && "Close player" in descs() && "0:10" in AndroidHost.screenTexts(a.window.decorView))
        vm.collapsePlayer(); host.idle(100)
        assertFalse("Close player" in descs())
        // Play, then the play/pause key pauses again; stop clears the player and the bar.
        vm.playback.togglePause()
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        until("play then pause") { !p.playWhenReady && !vm.playback.state.playWhenReady }
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_STOP))
        until("stop") { p.mediaItemCount == 0 }
        host.idle(100)
        assertFalse(vm.playback.state.active || "Open player" in descs())
        // A broken file is marked and skipped to the next one.
        seen.clear()
        vm.tapTile(songs[3]); vm.tapTile(songs[3])
        until("skip") { 4 in seen }
        assertEquals(setOf(songs[3].file), vm.library.unplayable)
        assertEquals(3, seen.first())
    }

    @Test
    fun gainDrivesPlayerVolume() {
        val vm = AppViewModel(host.app)
        vm.setVolume(50)
        vm.setMaxVolume(80)
        assertEquals(0.4f, Gain.volume, 1e-4f)
        Gain.duck = 0.5f
        assertEquals(0.2f, Gain.effective, 1e-4f)
        assertEquals(Gain.effective, PlaybackKit.session(host).volume, 1e-4f)
    }

    @Test
    fun sleepTimer() {
        // The QA extra arms the timer in seconds, in a debuggable build.
        host.app.applicationInfo.flags = host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val qa = Robolectric.buildActivity(MainActivity::class.java, Intent(host.app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_SLEEP_TEST_SECONDS, 90)).create()
        val sleep = host.app.playback.sleep
        assertTrue(sleep.remainingMs() in 89_000..90_000)
        qa.destroy()
        // Armed from settings. (Browsing is left: while armed, the top bar's endless moon pulse
        // makes Robolectric's choreographer run the clock to the deadline on any idle.)
        open()
        playPaused(songs[0])
        vm.openAdmin()
        "000000".forEach { vm.pinDigit(it - '0') }
        assertEquals(Screen.Settings, vm.ui.screen)
        vm.setSleep(1)
        assertEquals(1, vm.settings.sleepMinutes)
        host.idle(31_000)
        assertTrue(sleep.dim in 0.15f..0.2f)
        host.idle(14_000)
        assertEquals(0.5f, Gain.sleepFade, 0.02f)
        assertEquals(Gain.effective, p.volume, 1e-4f)
        host.idle(16_000)
        until("stopped") { p.mediaItemCount == 0 }
        assertFalse(vm.playback.state.active || sleep.armed)
        assertEquals(0, vm.settings.sleepMinutes)
        assertTrue(sleep.night && sleep.dim == 0f && Gain.sleepFade == 1f)
        host.idle(5_000)
        assertFalse(sleep.night)
    }

    @Test
    fun quietHours() {
        open()
        playPaused(songs[0])
        val now = QuietHours.nowMinutes()
        vm.setQuietWindow((now + 1439) % 1440, (now + 2) % 1440)
        vm.setQuietEnabled(true)
        until("curfew stop") { p.mediaItemCount == 0 }
        assertFalse(vm.playback.state.active)
        vm.tapTile(songs[1]); vm.tapTile(songs[1])
        host.idle(100)
        assertFalse(vm.playback.state.active)
        assertEquals(0, p.mediaItemCount)
        // The night screen covers browsing; a long press opens the PIN keypad.
        val texts = AndroidHost.screenTexts(a.window.decorView)
        assertFalse("Songs" in texts || "A" in texts)
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int) = root.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, root.width / 2f, root.height / 2f, 0))
        touch(MotionEvent.ACTION_DOWN)
        // Compose times the long press on its own clock, in real time.
        repeat(40) { if (vm.ui.screen is Screen.Pin) return@repeat; host.idle(50); Thread.sleep(50) }
        touch(MotionEvent.ACTION_UP)
        assertEquals(Screen.Pin(PinMode.Unlock), vm.ui.screen)
    }

    @Test
    fun mediaSession() {
        open()
        playPaused(songs[0])
        val future = MediaController.Builder(host.app,
            SessionToken(host.app, ComponentName(host.app, PlaybackService::class.java))).buildAsync()
        until("remote") { future.isDone }
        val remote = future.get()
        remote.play()
        until("remote play") { vm.playback.state.playWhenReady }
        remote.pause()
        until("remote pause") { !vm.playback.state.playWhenReady }
        // Robolectric plays a track to its end at once, so the queue may have moved on while it played.
        remote.seekTo(0, 0)
        until("remote seek") { vm.playback.state.current == songs[0] }
        remote.seekToNextMediaItem()
        until("remote next") { vm.playback.state.current == songs[1] }
        val open = shadowOf(remote.sessionActivity)
        assertTrue(open.isActivity)
        assertEquals(MainActivity::class.java.name, open.savedIntent.component?.className)
        remote.release()
    }
}
