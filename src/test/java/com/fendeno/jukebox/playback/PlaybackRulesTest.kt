/*
 * Covers the playback rules: PlaybackState's derived values, the shared Gain product, QuietHours
 * parsing and windows, SleepTimer and Curfew timing, and AppViewModel's folder play through a real
 * session. Coroutines run in scope on the main dispatcher, so idle, which advances the main
 * looper's clock through Robolectric's shadow, also drives their delays. reset cancels that scope,
 * closes any AndroidHost and restores Gain. Gain is a single object shared by every test.
 */
package com.fendeno.jukebox.playback

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.test.core.app.ApplicationProvider
import com.fendeno.jukebox.AndroidHost
import com.fendeno.jukebox.MainActivity
import com.fendeno.jukebox.PlaybackKit
import com.fendeno.jukebox.library.CoverAspect
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.library.NodeKind
import com.fendeno.jukebox.settings.Settings
import com.fendeno.jukebox.ui.AppViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the others. The whole scope is
     * cancelled after each test.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private var host: AndroidHost? = null

    @After
    fun reset() {
        scope.cancel()
        host?.close()
        // Detaching and restoring these values keeps one test's gain changes out of the next test.
        Gain.detach(); Gain.volume = 0.8f; Gain.sleepFade = 1f; Gain.duck = 1f
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun leaf(name: String) =
        Node(File(name), NodeKind.Leaf, name, false, null, CoverAspect.Square, null, null, emptyList())

    @Test
    fun playbackStateEdges() {
        val (a, b, c) = listOf("a", "b", "c").map(::leaf)
        val none = PlaybackState()
        // An empty state has index -1, is not active and has no neighbours.
        assertEquals(-1, none.index)
        assertFalse(none.active || none.hasPrev || none.hasNext)
        val q = listOf(a, b, c)
        PlaybackState(queue = q, current = a).run { assertEquals(0, index); assertFalse(hasPrev); assertTrue(hasNext) }
        PlaybackState(queue = q, current = c).run { assertEquals(2, index); assertTrue(hasPrev); assertFalse(hasNext) }
        // A current node that isn't in the queue gives -1 and no neighbours.
        PlaybackState(queue = q, current = leaf("x")).run { assertEquals(-1, index); assertFalse(hasPrev || hasNext) }
        // fraction is position over duration: 30000/120000 = 0.25. It is capped at 1 past the end
        // and is 0 when the duration is 0.
        assertEquals(0.25f, PlaybackState(positionMs = 30_000, durationMs = 120_000).fraction)
        assertEquals(1f, PlaybackState(positionMs = 130_000, durationMs = 120_000).fraction)
        assertEquals(0f, PlaybackState(positionMs = 5_000, durationMs = 0).fraction)
    }

    @Test
    fun gainClampsAndPushesTheProduct() {
        Gain.detach()
        val got = mutableListOf<Float>()
        Gain.volume = 0.5f
        // attach pushes the current product at once, here 0.5.
        Gain.attach { got += it }
        assertEquals(listOf(0.5f), got)
        // Volume is clamped to 1 and sleepFade to 0, so the product is 0.
        Gain.volume = 2f
        Gain.sleepFade = -1f
        assertEquals(1f, Gain.volume)
        assertEquals(0f, Gain.effective)
        Gain.sleepFade = 0.5f
        Gain.duck = 0.2f
        // 1 × 0.5 × 0.2 = 0.1.
        assertEquals(0.1f, got.last(), 1e-6f)
        Gain.detach()
        Gain.volume = 0.5f
        // Five pushes arrived: one on attach and one for each of the four changes. The change
        // after detach is not pushed.
        assertEquals(5, got.size)
        Gain.attach { got += it }
        // Re-attaching pushes the new product: 0.5 × 0.5 × 0.2 = 0.05.
        assertEquals(0.05f, got.last(), 1e-6f)
    }

    @Test
    fun quietHoursRules() {
        // parse turns "H:MM" into minutes past midnight after trimming. The hour must be 0–23 with
        // at most two digits, and the minute 0–59.
        assertEquals(7 * 60 + 5, QuietHours.parse("7:05"))
        assertEquals(1439, QuietHours.parse(" 23:59 "))
        listOf("24:00", "7:60", "7", "123:00", "ab:cd", "").forEach { assertNull(it, QuietHours.parse(it)) }
        assertEquals("07:05", QuietHours.label(425))
        // label wraps past a day: 1500 − 1440 = 60, shown as "01:00".
        assertEquals("01:00", QuietHours.label(1500))
        // Day window [08:00, 17:00): from inclusive, until exclusive.
        assertTrue(QuietHours.isQuiet(480, 480, 1020))
        assertFalse(QuietHours.isQuiet(1020, 480, 1020) || QuietHours.isQuiet(479, 480, 1020))
        // Across midnight, 22:00 → 07:00.
        assertTrue(QuietHours.isQuiet(1400, 1320, 420) && QuietHours.isQuiet(0, 1320, 420))
        assertFalse(QuietHours.isQuiet(420, 1320, 420) || QuietHours.isQuiet(1000, 1320, 420))
        // from == until is empty.
        assertFalse((0 until 1440 step 60).any { QuietHours.isQuiet(it, 600, 600) })
    }

    @Test
    fun sleepTimerRearmDisarmAndFire() {
        var fired = 0
        var fadeAtFire = -1f
        var persisted = 0
        // The first callback is the stop, which records the fade at that moment, and the third is
        // counted as persisted.
        val t = SleepTimer(scope, { fired++; fadeAtFire = Gain.sleepFade }, { persisted++ })
        t.armMs(20_000)
        // Halfway through a 20 s arm the fade has already fallen below 0.4.
        idle(10_000)
        assertTrue(Gain.sleepFade < 0.4f && t.dim > 0.2f)
        // Re-arming for longer restores full volume and no dim.
        t.armMs(120_000)
        assertTrue(Gain.sleepFade == 1f && t.dim == 0f)
        idle(10_000)
        assertEquals(1f, Gain.sleepFade)
        // arm(0) disarms, and nothing fires even after 130 s.
        t.arm(0)
        assertFalse(t.armed)
        assertEquals(0L, t.remainingMs())
        idle(130_000)
        assertEquals(0, fired)
        // A negative time also leaves the timer disarmed.
        t.armMs(-5)
        assertFalse(t.armed)
        t.armMs(1_000)
        idle(1_100)
        // A 1 s arm fires once within 1.1 s and calls the third callback once.
        assertEquals(1, fired)
        assertEquals(1, persisted)
        // The stop comes while still faded; full volume returns after it.
        assertTrue(fadeAtFire < 0.01f)
        assertEquals(1f, Gain.sleepFade)
    }

    @Test
    fun curfewFiresOnEnteringOnly() {
        val settings = Settings(ApplicationProvider.getApplicationContext())
        var fired = 0
        val curfew = Curfew(settings, scope) { fired++ }
        // The window runs from one minute before now to two minutes after. At now = 0 that is 1439
        // to 2, wrapping midnight.
        val now = QuietHours.nowMinutes()
        settings.quietFrom = (now + 1439) % 1440
        settings.quietUntil = (now + 2) % 1440
        // Quiet hours are still disabled, so a check inside the window stays inactive.
        curfew.check()
        assertFalse(curfew.active)
        settings.quietEnabled = true
        // Repeated checks and polls inside the window fire only once, on entering.
        curfew.check(); curfew.check()
        idle(40_000) // two polls inside the window
        assertTrue(curfew.active)
        assertEquals(1, fired)
        settings.quietEnabled = false
        curfew.check()
        assertFalse(curfew.active)
        // Disabling clears active, so enabling again counts as a fresh entry and fires a second
        // time.
        settings.quietEnabled = true
        curfew.check()
        assertEquals(2, fired)
        // When from equals until the window is empty.
        settings.quietUntil = settings.quietFrom
        curfew.check()
        assertFalse(curfew.active)
    }

    @Test
    fun playFolderFiltersAndRestartsTheCurrentFile() {
        val h = AndroidHost().also { host = it }
        // Access must be granted before the view model can read the library root.
        h.grantAllFilesAccess()
        val dir = File(h.app.libraryRoot, "Songs")
        PlaybackKit.wav(File(dir, "01 A.wav")); PlaybackKit.wav(File(dir, "02 B.wav"))
        // The "video" is only text, so the player never has to decode it.
        File(dir, "03 V.mp4").writeText("video")
        val vm = AppViewModel(h.app)
        vm.recheckStorage()
        PlaybackKit.until(h, "library") { vm.ui.path.isNotEmpty() }
        val folder = vm.library.tree!!.children.single()
        vm.tapTile(folder); vm.tapTile(folder)
        val (a, b, v) = folder.children
        val p = PlaybackKit.session(h)
        var playlists = 0
        val seeks = mutableListOf<Long>()
        // The listener counts new playlists and records the position after each seek.
        p.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) playlists++
            }
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        val pb = vm.playback
        vm.tapTile(a); vm.tapTile(a); pb.togglePause()
        PlaybackKit.until(h, "ready") { pb.state.durationMs > 0 }
        // seekTo takes a fraction. The recorded 5000 ms seek is half of the file's length.
        pb.seekTo(0.5f)
        // Two taps on the file already playing restart it in place: no new queue.
        vm.tapTile(a); vm.tapTile(a)
        PlaybackKit.until(h, "restart") { seeks.size == 2 && p.playWhenReady }
        assertEquals(listOf(5_000L, 0L), seeks)
        // Only the first play built a queue.
        assertEquals(1, playlists)
        // Videos are left out when not allowed, and a video start plays nothing.
        val before = pb.state
        pb.playFolder(folder, v, allowVideos = false)
        // The state object is unchanged, so nothing was replaced.
        assertSame(before, pb.state)
        pb.playFolder(folder, b, allowVideos = false)
        assertEquals(listOf(a, b), pb.state.queue)
        // Unplayable files are left out, and starting on one plays nothing.
        vm.library.markUnplayable(a.file)
        val withB = pb.state
        pb.playFolder(folder, a, allowVideos = true)
        assertSame(withB, pb.state)
        pb.playFolder(folder, b, allowVideos = true)
        assertEquals(listOf(b, v), pb.state.queue)
    }

    @Test
    fun qaSleepExtraNeedsADebuggableBuild() {
        val h = AndroidHost().also { host = it }
        // Clearing FLAG_DEBUGGABLE makes the build count as a release, so the sleep-test extra
        // must leave the timer unarmed.
        h.app.applicationInfo.flags = h.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(h.app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_SLEEP_TEST_SECONDS, 90)).create()
        assertFalse(h.app.playback.sleep.armed)
        c.destroy()
    }
}
