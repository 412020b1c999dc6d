/*
 * Drives the real MainActivity under Robolectric and Compose through the tile editor: renaming a
 * tile, recording cue takes from a simulated microphone, auditioning, promoting and deleting
 * takes, a refused microphone, and switching recording between cue cards. Each test calls start()
 * first and then longPress() to open the editor. record() needs mic() to have installed the fake
 * AudioRecord source and RECORD_AUDIO to be granted. Results are checked both in AppViewModel
 * state and in the WAV files written to the tile's sidecar folder.
 */
package com.fendeno.jukebox

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.fendeno.jukebox.library.sidecarDir
import com.fendeno.jukebox.playback.Gain
import com.fendeno.jukebox.recorder.CueRecorder
import com.fendeno.jukebox.recorder.Wav
import com.fendeno.jukebox.ui.AppViewModel
import com.fendeno.jukebox.ui.Screen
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
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CueEditorTest {
    /**
     * An empty rule launches no activity, so the tests build MainActivity themselves and the rule
     * finds whatever Compose content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val host = AndroidHost()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Looked up from the current activity on each read. The provider hands back the same model for
     * the same activity, so repeated reads share one state. Only usable after start() has set
     * controller.
     */
    private val vm get() = ViewModelProvider(controller.get())[AppViewModel::class.java]

    @After fun end() {
        // A test that fails before start() leaves controller unset, so teardown then skips the
        // activity.
        if (::controller.isInitialized) {
            vm.cues.stop() // its position ticker would outlive the test on the shared main looper
            controller.pause().stop().destroy()
        }
        host.close()
        // Removes the fake microphone so that AudioRecords in later tests do not read from this
        // test's sources.
        ShadowAudioRecord.clearSource()
        // Gain is global state, so ducking is put back to full level for the next test.
        Gain.duck = 1f
    }

    private fun until(what: String, cond: () -> Boolean) = host.until(what, cond)

    /**
     * Exact-text match that is true when at least one node shows the text, so it also serves to
     * assert absence.
     */
    private fun text(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    /** Start as Android does, with all-files access granted; then switch edit mode on as settings does. */
    private fun start() {
        // Granted before the activity is built, so the app opens on the library rather than on an
        // access page.
        host.grantAllFilesAccess()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits for the seeded library's tile before touching the model.
        until("library") { text("Happy Tones") }
        // Edit mode must be on for a long press on a tile to open the editor.
        vm.setEditMode(true)
    }

    private fun longPress(tile: String) {
        compose.onNodeWithText(tile).performTouchInput { longClick() }
        // The long press only counts once the model is on the edit screen and the editor's heading
        // is drawn.
        until("editor") { vm.ui.screen == Screen.Edit && text("Edit tile") }
    }

    /** The device microphone: silence, then a square wave of 0.2 s × the take's number, then silence, delivered in real time. */
    private val mics = HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
    /**
     * Each AudioRecord gets one source, kept in mics so that repeated reads continue the same
     * stream. mics.size is read before the new entry is stored, so the tone window grows with each
     * recorder: samples 8820 until 17640 for the first, until 26460 for the second and until 35280
     * for the third. That gives tones of 8820, 17640 and 26460 samples.
     */
    private fun mic() = ShadowAudioRecord.setSourceProvider { rec ->
        mics.getOrPut(rec) {
            val toneEnd = 8820 + 8820 * (mics.size + 1)
            var at = 0
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                    // at is compared before it is incremented and its parity is taken after, so
                    // the sign flips on every sample: a square wave of peak 1000, with 0 outside
                    // the tone window.
                    for (i in 0 until n) a[off + i] = if (at++ in 8820 until toneEnd) (if (at % 2 == 0) 1000 else -1000).toShort() else 0
                    Thread.sleep(n * 1000L / CueRecorder.RATE) // a read waits for the samples, as a real one does
                    return n
                }
            }
        }
    }

    private fun record(card: Int, marker: String) {
        // The editor's takes map is keyed by cue marker; a saved take shows up as one more entry
        // than before.
        val before = vm.edit!!.takes[marker]!!.size
        // Record buttons appear in card order, so the select card's is first and the entry card's
        // second while neither card is recording.
        compose.onAllNodesWithContentDescription("Record")[card].performClick()
        // Waits for 1200 ms of recorder time, so the take holds the leading silence, the tone and
        // trailing silence.
        until("recording") { vm.recorder.elapsedMs >= 1200 }
        compose.onAllNodesWithContentDescription("Stop recording")[0].performClick()
        // The take is saved only after recording stops, so both conditions are awaited before the
        // next record().
        until("take saved") { !vm.recorder.recording && vm.edit!!.takes[marker]!!.size == before + 1 }
    }

    /**
     * Renaming writes a title sidecar without renaming the folder. The three takes produce
     * select.wav, entry.wav and select-1.wav, whose sizes follow the tone lengths of the first,
     * second and third recorders.
     */
    @Test
    fun editorSavesTitleAndRecordsListsPlaysUsesAndDeletesTakes() {
        start()
        longPress("Happy Tones")
        compose.onNode(hasSetTextAction()).performTextReplacement("Sunny Songs")
        compose.onNodeWithText("Save").performClick()
        until("renamed tile") { vm.ui.screen == Screen.Browse && text("Sunny Songs") }
        // The folder keeps its numbered name; only the sidecar title changes.
        val folder = File(host.app.libraryRoot, "01 Happy Tones")
        val sides = sidecarDir(folder)
        assertEquals("Sunny Songs\n", File(sides, "title.txt").readText())
        assertFalse(text("Happy Tones"))

        longPress("Sunny Songs")
        // Granted on the application, so Record starts at once instead of asking.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic()
        record(0, "select")
        record(1, "entry")
        record(0, "select")
        // Returns the sample array of a sidecar WAV; the !! fails the test if the file does not
        // parse.
        fun len(name: String) = Wav.read(File(sides, name).readBytes())!!.samples
        val first = len("select.wav")
        // Trimmed to the tone plus 40 ms either side, normalised to the target peak.
        assertEquals(8820 + 2 * 1764, first.size)
        assertEquals(29490, first.maxOf { it.toInt() })
        // The second recorder's 17640 tone samples, plus the same 1764 on each side.
        assertEquals(17640 + 2 * 1764, len("entry.wav").size)
        // The second select take is kept as an alternate, select-1.wav, and holds the third
        // recorder's 26460-sample tone.
        assertEquals(26460 + 2 * 1764, len("select-1.wav").size)
        // The row labelled "Recording 2" is that alternate, and "In use" marks the active
        // select.wav.
        assertTrue(text("Recording 2") && text("In use"))

        compose.onNodeWithText("Recording 2").performClick()
        compose.onAllNodesWithText("Play")[0].performClick()
        until("audition") { vm.cues.current == File(sides, "select-1.wav") }
        compose.onAllNodesWithText("Use this sound")[0].performClick()
        // Promotion swaps the files: the alternate becomes select.wav and the previous active take
        // moves to select-2.wav, as the sizes below show.
        until("promoted") { vm.edit!!.takes["select"]!!.map { it.file.name } == listOf("select.wav", "select-2.wav") }
        assertEquals(26460 + 2 * 1764, len("select.wav").size)
        assertEquals(first.size, len("select-2.wav").size)

        compose.onNodeWithText("Recording 2").performClick()
        // "Recording 2" now refers to select-2.wav; its row's Delete opens a confirmation dialog.
        compose.onAllNodesWithText("Delete")[0].performClick()
        until("confirm") { text("Delete this recording?") }
        compose.onAllNodesWithText("Delete").run { get(fetchSemanticsNodes().size - 1).performClick() } // the dialog's
        until("deleted") { vm.edit!!.takes["select"]!!.size == 1 }
        assertFalse(File(sides, "select-2.wav").exists())

        // Leaving the editor returns to browsing. One tap on the tile then plays its select cue,
        // which is now the promoted take.
        compose.onNodeWithText("Cancel").performClick()
        until("browse") { vm.ui.screen == Screen.Browse }
        compose.onNodeWithText("Sunny Songs").performClick()
        until("select cue") { vm.cues.current == File(sides, "select.wav") }
    }

    @Test
    fun refusedMicrophoneSaysSoAndOpensTheAppSettings() {
        start()
        longPress("Happy Tones")
        // With the permission not granted, Record asks for RECORD_AUDIO instead of recording.
        compose.onAllNodesWithContentDescription("Record")[0].performClick()
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The system's permission dialog: the user refuses.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        until("denied") { text("The jukebox may not use the microphone. Allow it in the app's settings.") }
        assertFalse(vm.recorder.recording)
        // The message's button starts the app-details settings page for this package.
        compose.onNodeWithText("Open app settings").performClick()
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.fendeno.jukebox", intent.dataString)
    }

    @Test
    fun recordingTheOtherCueEndsTheRunningTakeFirst() {
        start()
        longPress("Happy Tones")
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic()
        compose.onAllNodesWithContentDescription("Record")[0].performClick()
        until("select recording") { vm.recorder.elapsedMs >= 1200 }
        compose.onAllNodesWithContentDescription("Record")[0].performClick() // the entry card's
        until("select saved") { vm.edit!!.takes["select"]!!.size == 1 }
        // A single Stop button shows that only the entry card is recording.
        until("entry recording") { vm.recorder.elapsedMs >= 1200 && compose.onAllNodesWithContentDescription("Stop recording").fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithContentDescription("Stop recording")[0].performClick()
        until("entry saved") { !vm.recorder.recording && vm.edit!!.takes["entry"]!!.size == 1 }
        val sides = sidecarDir(File(host.app.libraryRoot, "01 Happy Tones"))
        // select.wav came from the first recorder (8820 tone samples) and entry.wav from the
        // second (17640). So the switch stopped and saved the first take before it started the
        // next.
        assertEquals(8820 + 2 * 1764, Wav.read(File(sides, "select.wav").readBytes())!!.samples.size)
        assertEquals(17640 + 2 * 1764, Wav.read(File(sides, "entry.wav").readBytes())!!.samples.size)
    }
}
