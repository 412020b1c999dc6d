package com.fendeno.jukebox.ui

import android.app.Application
import android.content.Context.MODE_PRIVATE
import androidx.test.core.app.ApplicationProvider
import com.fendeno.jukebox.AndroidHost
import com.fendeno.jukebox.playback.Gain
import com.fendeno.jukebox.settings.Settings
import com.fendeno.jukebox.screensWav
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the browse and admin jobs, through AppViewModel and Settings. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private lateinit var host: AndroidHost

    @After fun tearDown() {
        if (::host.isInitialized) host.close()
        Gain.duck = 1f
    }

    private fun browsing(prepare: (File) -> Unit): AppViewModel {
        host = AndroidHost()
        host.grantAllFilesAccess()
        prepare(host.app.libraryRoot)
        val vm = AppViewModel(host.app)
        vm.recheckStorage()
        host.until("browsing") { vm.ui.screen == Screen.Browse }
        return vm
    }

    private fun AppViewModel.type(code: String) = code.forEach { pinDigit(it - '0') }

    @Test fun twoTapsGoUpAndJumps() {
        val vm = browsing { r ->
            screensWav(File(r, "A/B/c.wav")); screensWav(File(r, "A/y.wav")); screensWav(File(r, "x.wav"))
            screensWav(File(r, "A/.fendeno-jukebox/y.select.wav"))
        }
        val cues = vm.app.cues
        fun tap(name: String) = vm.tapTile(vm.currentFolder!!.children.first { it.name == name })
        assertEquals(Tap.Highlighted, tap("x"))
        assertEquals(Tap.Highlighted, tap("A"))
        assertEquals(Tap.Entered, tap("A"))
        assertEquals(Tap.Highlighted, tap("B"))
        assertEquals(Tap.Entered, tap("B"))
        tap("c")
        vm.jumpTo(2); vm.jumpTo(3); vm.jumpTo(-1)
        assertEquals(3, vm.ui.path.size)
        assertEquals("c.wav", vm.ui.highlighted?.name)
        vm.jumpTo(1)
        assertEquals(listOf("A"), vm.ui.path.drop(1).map { it.name })

        tap("y")
        assertEquals("y.select.wav", cues.current?.name)
        assertEquals(Tap.Played, tap("y"))
        assertEquals("y.wav", vm.playback.state.current?.file?.name)
        assertNull(cues.current)
        // A first tap on the file already playing highlights it without its cue; a second restarts it.
        assertEquals(Tap.Highlighted, tap("y"))
        assertNull(cues.current)
        assertEquals(Tap.Played, tap("y"))
        assertEquals("y.wav", vm.playback.state.current?.file?.name)

        vm.goUp(); vm.goUp()
        assertEquals(1, vm.ui.path.size)
    }

    @Test fun pinBackspaceLockoutIdleAndChangeMismatch() {
        val vm = browsing { it.mkdirs() }
        vm.openAdmin()
        vm.type("12"); vm.pinBackspace()
        assertEquals("1", vm.pin.entered)
        vm.pinBackspace()
        repeat(4) { vm.type("123456") }
        vm.pinCancel(); vm.openAdmin() // closing the keypad keeps the wrong tries
        vm.type("123456")
        assertEquals(30, vm.pin.lockedSeconds)
        vm.type("0"); vm.pinBackspace()
        assertEquals("", vm.pin.entered)
        host.idle(15_000) // the keypad's idle timeout does not end a lockout
        assertEquals(Screen.Pin(PinMode.Unlock), vm.ui.screen)
        vm.pinCancel(); vm.openAdmin() // nor does closing it
        assertEquals(15, vm.pin.lockedSeconds)
        host.idle(15_000)
        vm.openAdmin()
        repeat(4) { vm.type("123456") } // the count starts again after a lockout
        assertEquals(0, vm.pin.lockedSeconds)
        vm.type("000000")
        assertEquals(Screen.Settings, vm.ui.screen)

        vm.closeSettings(); vm.openAdmin(); vm.type("1")
        host.idle(10_000)
        assertEquals(Screen.Browse, vm.ui.screen)

        vm.openAdmin(); vm.type("000000"); vm.changePin()
        repeat(5) { vm.type("111111"); vm.type("222222") } // mismatches never lock
        assertEquals(Screen.Pin(PinMode.New), vm.ui.screen)
        assertEquals(0, vm.pin.lockedSeconds)
        vm.pinCancel()
        assertEquals(Screen.Settings, vm.ui.screen)
        assertEquals(Settings.DEFAULT_PIN, vm.settings.pin)
    }

    @Test fun settingsClampStoredValuesAndRejectBadPins() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val prefs = app.getSharedPreferences("jukebox", MODE_PRIVATE)
        prefs.edit().putInt("volume", 130).putInt("max_volume", 5).putInt("quiet_from", 2000)
            .putInt("quiet_until", -5).putString("pin", "12345").commit()
        Settings(app).run {
            assertEquals(listOf(100, 20, 1439, 0), listOf(volume, maxVolume, quietFrom, quietUntil))
            assertEquals("000000", pin)
            volume = -3; maxVolume = 300
        }
        prefs.edit().putString("pin", "abc123").commit()
        Settings(app).run {
            assertEquals(listOf(0, 100), listOf(volume, maxVolume))
            assertEquals("000000", pin)
        }
    }
}
