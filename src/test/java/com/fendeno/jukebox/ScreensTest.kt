/*
 * Runs the real app's screens under Robolectric with Compose: the all-files access gate and
 * seeding, two-tap browsing with breadcrumb and back, the empty library, volume controls, the PIN
 * keypad's lockout and timeout, the settings rows, system back and kiosk mode. launch() grants
 * access, lets a test prepare files and settings before MainActivity is built, and then waits for
 * the browse screen. openSettings() reaches settings through a long press on the title and the
 * default PIN. Checks read both the screen, through the Compose rule, and the app's model,
 * settings and global Gain, which tearDown resets.
 */
package com.fendeno.jukebox

import android.app.ActivityManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowInsetsController
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.fendeno.jukebox.playback.Gain
import com.fendeno.jukebox.ui.AppViewModel
import com.fendeno.jukebox.ui.PinMode
import com.fendeno.jukebox.ui.Screen
import com.fendeno.jukebox.recorder.Wav
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A second of 8 kHz 8-bit silence: a cue plays until the test lets time pass. */
internal fun screensWav(f: File) {
    // The !! expects a path with a parent directory, which every caller passes.
    f.parentFile!!.mkdirs()
    // 8000 samples at 8000 Hz make one second of silence.
    Wav.write(f, ShortArray(8000), 8000)
}

/** The jobs that start on the screen, through the real App and MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Built on first use, which is the first call to launch() or the first read of root.
     */
    private val host by lazy { AndroidHost() }
    private lateinit var controller: ActivityController<MainActivity>
    private val app get() = host.app
    private val root get() = app.libraryRoot
    private val activity get() = controller.get()
    /**
     * Fetched from the current activity on each read, so it is only valid once launch() has built
     * controller.
     */
    private val vm get() = ViewModelProvider(activity)[AppViewModel::class.java]

    /**
     * prepare runs after access is granted and before the activity exists, so the files and
     * settings it writes are in place for the first scan. Without access the app stops at the
     * gate, so there is no browse screen to wait for.
     */
    private fun launch(granted: Boolean = true, prepare: () -> Unit = {}) {
        host.run { if (granted) grantAllFilesAccess() }
        prepare()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (granted) waitUntil { vm.ui.screen == Screen.Browse }
    }

    @After fun tearDown() {
        // Guarded because a test could fail before launch().
        if (::controller.isInitialized) controller.pause().stop().destroy()
        host.close()
        // Gain is global; these are the values the other tests also reset to.
        Gain.volume = 0.8f; Gain.duck = 1f; Gain.sleepFade = 1f
    }

    private fun waitUntil(cond: () -> Boolean) = host.until("the screen", cond)

    /**
     * Substring match, so a check can use part of a longer message or path.
     */
    private fun shows(text: String) =
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** Rows below the fold, clicked as accessibility does: scrolling here leaves Compose never idle. */
    private fun rowClick(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Keypad keys are labelled with single digits, so each character is one key press.
     */
    private fun type(code: String) = code.forEach { click("$it") }
    private fun openSettings() {
        // A long press on the title opens the PIN keypad, and 000000 is the default PIN that the
        // keypad's hint states.
        rule.onNodeWithText("Jukebox").performTouchInput { longClick() }
        type("000000")
        assertEquals(Screen.Settings, vm.ui.screen)
    }

    /**
     * Without all-files access the app shows a gate page. Its button starts the system access
     * settings for this package, and nothing is seeded until access is granted and the activity
     * resumes.
     */
    @Test fun gateOpensAccessPageThenSeedsAndBrowses() {
        launch(granted = false)
        assertTrue(shows("Let the jukebox see your music") && shows(root.absolutePath))
        click("Allow access")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", page.action)
        assertEquals("package:com.fendeno.jukebox", page.dataString)
        click("Where does my music go?")
        assertTrue(shows("Each folder inside it becomes a tile"))
        assertFalse(File(root, "01 Happy Tones").exists())

        host.grantAllFilesAccess()
        // Access is checked again on resume, which then seeds the demo folders and opens browsing.
        controller.pause().resume()
        waitUntil { vm.ui.screen == Screen.Browse }
        assertTrue(File(root, "01 Happy Tones/01 Do.wav").isFile)
        // The seeded folders Happy Tones and Sleepy Time show, and Bedtime does not.
        assertTrue(shows("Happy Tones") && shows("Sleepy Time") && !shows("Bedtime"))
    }

    @Test fun browseTwoTapsBreadcrumbBackAndVideos() {
        val animals = File(root, "01 Animals")
        val cues = File(animals, ".fendeno-jukebox")
        launch {
            // An 8-byte .mp4 is enough to appear as a video tile.
            screensWav(File(animals, "01 Cat.wav")); File(animals, "02 Clip.mp4").writeBytes(ByteArray(8))
            // The sidecar folder holds the folder's two cues.
            screensWav(File(cues, "select.wav")); screensWav(File(cues, "entry.wav"))
            // Set during prepare, so the first scan already hides videos.
            app.settings.allowVideos = false
        }
        // The first tap highlights the tile and plays its select cue. The second tap opens the
        // folder and plays its entry cue.
        click("Animals")
        assertEquals(animals, vm.ui.highlighted)
        assertEquals(File(cues, "select.wav"), app.cues.current)
        click("Animals")
        assertEquals(File(cues, "entry.wav"), app.cues.current)
        assertTrue(shows("Cat") && shows("Animals") && !shows("Clip"))
        assertEquals(listOf("My Music", "Animals"), vm.ui.path.map { it.name })
        // Turning videos on shows the clip without a rescan or relaunch.
        app.settings.allowVideos = true
        assertTrue(shows("Clip"))
        // The breadcrumb's first entry returns to the root.
        click("My Music")
        assertEquals(1, vm.ui.path.size)
        click("Animals"); click("Animals")
        assertEquals(2, vm.ui.path.size)
        // Back goes up one folder level. At the root it does nothing and does not close the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        assertEquals(1, vm.ui.path.size)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, vm.ui.path.size)
        assertFalse(activity.isFinishing)
    }

    @Test fun emptyLibraryOffersRescan() {
        launch { root.mkdirs() }
        assertTrue(shows("No music yet"))
        // Added after launch, so the folder only shows once Look again rescans.
        screensWav(File(root, "Songs/01 A.wav"))
        click("Look again")
        // The rescan runs in the background, so the test waits up to 5 s.
        rule.waitUntil(5000) { shows("Songs") }
    }

    @Test fun volumeDiscsAndSegmentsDriveGain() {
        // With the cap at 50, Gain.volume is volume / 100 × 0.5.
        launch { root.mkdirs(); app.settings.maxVolume = 50 }
        fun gainIs(volume: Int) {
            assertEquals(volume, app.settings.volume)
            assertEquals(volume / 100f * 0.5f, Gain.volume, 1e-4f)
        }
        // Quieter from the starting volume gives 60, which is Gain 0.3. Each Louder adds 20 and
        // stops at 100.
        rule.onNodeWithContentDescription("Quieter").performClick(); gainIs(60)
        rule.onNodeWithContentDescription("Louder").performClick(); gainIs(80)
        rule.onNodeWithContentDescription("Louder").performClick(); gainIs(100)
        rule.onNodeWithContentDescription("Louder").performClick(); gainIs(100)
        // Tapping the second segment of the volume bar sets 40, which is Gain 0.2.
        rule.onNodeWithContentDescription("Volume 100 %").onChildren()[1].performClick(); gainIs(40)
    }

    @Test fun pinKeypadLocksOutAndCancelsWhenUntouched() {
        launch { root.mkdirs() }
        rule.onNodeWithText("Jukebox").performTouchInput { longClick() }
        assertTrue(shows("Grown-ups only: enter PIN") && shows("The PIN is 000000 until you change it"))
        // Five wrong PINs start a 30-second lockout, and the correct PIN during the lockout keeps
        // the keypad open.
        repeat(5) { type("111111") }
        assertTrue(shows("Too many tries. Wait 30 seconds."))
        type("000000")
        assertEquals(Screen.Pin(PinMode.Unlock), vm.ui.screen)
        // Compose under Robolectric never idles again once seconds pass here, so the rest reads the model.
        host.idle(31_000) // the taps' own event times count a little late
        assertEquals(0, vm.pin.lockedSeconds)
        // Ten more untouched seconds cancel the keypad back to browsing.
        host.idle(10_000)
        assertEquals(Screen.Browse, vm.ui.screen)
    }

    @Test fun settingsRows() {
        launch()
        openSettings()
        click("Edit mode"); assertTrue(vm.ui.editMode)
        click("Allow videos"); assertFalse(app.settings.allowVideos)
        click("Kiosk mode")
        // Kiosk mode also sets keep-screen-on on the window.
        assertTrue(app.settings.kiosk && activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        // The node with a SetProgress action is the max-volume slider. Setting it to 50 halves the
        // gain, giving 0.4 here.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        assertEquals(50, app.settings.maxVolume)
        assertEquals(0.4f, Gain.volume, 1e-4f)
        // Rows below the fold use rowClick.
        rowClick("Quiet hours")
        assertTrue(app.settings.quietEnabled)
        // Choosing 15 min arms the sleep timer and the row shows the countdown; Off disarms it.
        rowClick("15 min")
        assertTrue(app.playback.sleep.armed && shows("Music stops in 15 min"))
        assertEquals(15, app.settings.sleepMinutes)
        rowClick("Off"); assertFalse(app.playback.sleep.armed)
        // The seeded library counts 2 folders and 5 tracks. One new folder with one track gives 3
        // and 6 after Look again.
        assertTrue(shows(root.absolutePath) && shows("2 folders, 5 tracks"))
        screensWav(File(root, "03 New/01 A.wav"))
        rowClick("Look again")
        rule.waitUntil(5000) { shows("3 folders, 6 tracks") }
        // Exit asks first, and Cancel leaves the app open.
        rowClick("Exit jukebox")
        assertTrue(shows("Close the jukebox and leave kiosk mode?"))
        click("Cancel")
        assertFalse(shows("Close the jukebox") || activity.isFinishing)
        // Changing the PIN asks for it twice. A mismatch (123456 then 654321) starts over with an
        // error, and a matching pair is stored.
        rowClick("Change PIN")
        type("123456")
        assertTrue(shows("Enter the new PIN again"))
        type("654321")
        assertTrue(shows("Enter a new PIN") && shows("Wrong PIN, try again"))
        type("123456"); type("123456")
        assertEquals("123456", app.settings.pin)
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(Screen.Browse, vm.ui.screen)
    }

    /**
     * System back closes, in turn, the keypad, settings, the tile editor and the expanded player,
     * each time returning to browsing.
     */
    @Test fun systemBackLeavesKeypadSettingsEditorAndPlayer() {
        launch()
        fun back(expected: Screen) {
            // Back is sent on the UI thread, and Compose is left to settle before the screen is
            // read.
            rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
            assertEquals(expected, vm.ui.screen)
        }
        rule.onNodeWithText("Jukebox").performTouchInput { longClick() }
        assertTrue(vm.ui.screen is Screen.Pin)
        back(Screen.Browse)
        openSettings()
        back(Screen.Browse)
        val folder = vm.currentFolder!!.children.first()
        // The edit screen is opened directly from the model, on the UI thread.
        rule.runOnUiThread { vm.setEditMode(true); vm.openEdit(folder) }
        assertTrue(shows("Edit tile"))
        back(Screen.Browse)
        // Two taps open the folder, two taps on its first child play it, and then the full player
        // opens.
        rule.runOnUiThread { repeat(2) { vm.tapTile(folder) }; repeat(2) { vm.tapTile(folder.children.first()) }; vm.expandPlayer() }
        assertTrue(vm.ui.playerExpanded)
        // Back collapses the player but leaves the opened folder in the path.
        back(Screen.Browse)
        assertFalse(vm.ui.playerExpanded)
        assertEquals(2, vm.ui.path.size)
    }

    @Test fun kioskAppliedOnResumeAndExitLeavesIt() {
        // Kiosk is set before the activity exists, so it is applied on the first resume.
        launch { root.mkdirs(); app.settings.kiosk = true }
        val am = activity.getSystemService(ActivityManager::class.java)!!
        fun kiosk(on: Boolean) {
            // Kiosk here means both lock task mode and keep-screen-on.
            assertEquals(on, am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE)
            assertEquals(on, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        }
        kiosk(true)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.window.insetsController!!.systemBarsBehavior)
        // Both are undone by hand, so the next resume has to apply them again.
        activity.stopLockTask(); activity.window.clearFlags(FLAG_KEEP_SCREEN_ON)
        controller.pause().resume()
        kiosk(true)

        openSettings()
        // The row opens a confirmation, and the last "Exit jukebox" node is the dialog's button.
        // It leaves lock task, clears keep-screen-on and finishes the activity.
        rowClick("Exit jukebox")
        rule.onAllNodesWithText("Exit jukebox").onLast().performClick()
        kiosk(false)
        assertTrue(activity.isFinishing)
    }
}
