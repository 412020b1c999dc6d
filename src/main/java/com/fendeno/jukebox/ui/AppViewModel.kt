package com.fendeno.jukebox.ui

import android.app.Application
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendeno.jukebox.App
import com.fendeno.jukebox.library.LibraryRepository
import com.fendeno.jukebox.library.MARKER_ENTRY
import com.fendeno.jukebox.library.MARKER_SELECT
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.library.Seed
import com.fendeno.jukebox.library.sidecarDir
import com.fendeno.jukebox.library.sidecarHome
import com.fendeno.jukebox.library.sidecarPrefix
import com.fendeno.jukebox.library.titleSidecar
import com.fendeno.jukebox.playback.CuePlayer
import com.fendeno.jukebox.playback.Playback
import com.fendeno.jukebox.recorder.CueRecorder
import com.fendeno.jukebox.recorder.Pcm
import com.fendeno.jukebox.recorder.Take
import com.fendeno.jukebox.recorder.Takes
import com.fendeno.jukebox.settings.Settings
import com.fendeno.jukebox.share.Share
import com.fendeno.jukebox.share.ShareService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App state holder: the storage gate until the "All files access" permission
 * is granted, then library browsing. Tapping a tile highlights it and plays
 * its select cue; a second tap enters a branch, or plays the file. Also holds
 * the PIN-guarded settings and the cue editor.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal val app: App get() = getApplication<App>()
    val settings: Settings get() = app.settings
    val library: LibraryRepository get() = app.library
    val playback: Playback get() = app.playback
    val cues: CuePlayer get() = app.cues
    val share: Share get() = app.share

    /** Set by the Activity so kiosk and exit can reach the window + process. */
    var host: Host? = null

    var ui by mutableStateOf(UiState())
        internal set

    var pin by mutableStateOf(PinState())
        private set

    /** Records new takes for the cue editor. */
    val recorder = CueRecorder(viewModelScope)

    /** While [UiState.screen] is [Screen.Edit], the file being edited and its
        current takes. */
    var edit by mutableStateOf<EditState?>(null)
        private set

    /** The folder on screen: the last one entered, or null at the top level. */
    val currentFolder: Node?
        get() = ui.path.lastOrNull()

    init {
        // When the library tree changes, keep the on-screen path pointing at
        // the same folders by file identity.
        viewModelScope.launch {
            snapshotFlow { library.tree }.collect {
                // An empty resolve result leaves the old path in place rather than dropping to the
                // top level, unlike load and rescan, which assign the result as is.
                if (ui.path.isNotEmpty()) {
                    val deep = library.resolve(ui.path.map { f -> f.file })
                    if (deep.isNotEmpty()) ui = ui.copy(path = deep)
                }
            }
        }
    }

    // ---- startup / lifecycle ----

    /** Whether the All-files permission is held. Loads the library once it is. */
    fun recheckStorage() {
        if (Environment.isExternalStorageManager()) {
            // Once loaded and off the gate, a repeat check does nothing, so returning to the app
            // does not rescan.
            if (ui.screen == Screen.Gate || library.tree == null) load() // just granted, or not loaded yet
        } else {
            ui = ui.copy(screen = Screen.Gate) // missing, or revoked
        }
    }

    /** Seed-if-empty (off the main thread), then scan and start browsing. */
    private fun load() {
        viewModelScope.launch {
            // Seeding finishes before the scan so the first tree already shows the seeded content.
            withContext(Dispatchers.IO) { Seed.ensureSeeded(app.libraryRoot, app.assets) }
            library.scan()
            // Keep the user where they were, re-resolved by identity; drop the highlight.
            ui = ui.copy(screen = Screen.Browse, path = library.resolve(ui.path.map { it.file }), highlighted = null)
        }
    }

    /** Refresh on demand. */
    fun rescan() {
        viewModelScope.launch {
            library.scan()
            ui = ui.copy(path = library.resolve(ui.path.map { it.file }), highlighted = null)
        }
    }

    // ---- navigation (the two-tap model) ----

    /**
     * One screen press. The first stages the tile and plays its select cue
     * (unless it is the file already playing); a second press of the SAME tile
     * confirms — enter a branch (its entry cue plays) or play the file.
     */
    fun tapTile(node: Node): Tap {
        // Tiles are compared by file, not by Node, so a node rebuilt by a rescan still counts as
        // the staged tile.
        if (ui.highlighted != node.file) {
            ui = ui.copy(highlighted = node.file)
            // A first tap on the file already playing stages it without a cue.
            if (!isPlaying(node)) cues.play(node.selectCue)
            return Tap.Highlighted
        }
        return confirm(node)
    }

    /** True when [node] is the file currently in the player. */
    private fun isPlaying(node: Node): Boolean =
        playback.state.current?.file == node.file

    private fun confirm(node: Node): Tap {
        if (node.isBranch) {
            ui = ui.copy(path = ui.path + node, highlighted = null)
            cues.play(node.entryCue)
            return Tap.Entered
        }
        ui = ui.copy(highlighted = null)
        // At the top level a confirmed file only clears the highlight; nothing plays, yet the
        // result is still Played.
        val folder = currentFolder ?: return Tap.Played // no folder, no queue
        cues.stop()
        // The file already in the player restarts rather than rebuilding its folder queue; any cue
        // is stopped first so it doesn't overlap.
        if (isPlaying(node)) playback.restart() else playback.playFolder(folder, node, settings.allowVideos)
        return Tap.Played
    }

    /** Moves up by one folder, never above the first one. */
    fun goUp() {
        // With one folder left nothing happens, so this never returns to the top level; the
        // parent's entry cue plays through jumpTo.
        if (ui.path.size > 1) jumpTo(ui.path.size - 2)
    }

    /**
     * Breadcrumb tap: returns to the folder at [depth] and plays its entry
     * cue. The current (last) folder is ignored.
     */
    fun jumpTo(depth: Int) {
        // The range stops one short of the last index, so the current folder is never a target.
        // With three folders on the path, only depths 0 and 1 act; with an empty path the range is
        // empty and every depth is ignored.
        if (depth !in 0..<ui.path.size - 1) return
        ui = ui.copy(path = ui.path.take(depth + 1), highlighted = null)
        cues.play(currentFolder?.entryCue)
    }

    // ---- playback overlay ----

    fun expandPlayer() {
        if (playback.state.active) ui = ui.copy(playerExpanded = true)
    }

    fun collapsePlayer() {
        ui = ui.copy(playerExpanded = false)
    }

    fun stopPlayback() {
        playback.stop()
        ui = ui.copy(playerExpanded = false)
    }

    /** Live volume change — not persisted. */
    fun setVolume(percent: Int) = playback.setVolume(percent)

    /** The notifications question has been asked. */
    fun notificationsAsked() {
        ui = ui.copy(notificationsAsked = true)
    }

    // ---- settings (behind a PIN keypad) ----

    /** Opens the unlock keypad; only while browsing. */
    fun openAdmin() {
        if (ui.screen !is Screen.Browse) return
        // The wrong tries and a running lockout outlast the keypad, so closing it resets neither.
        pin = PinState(wrongTries = pin.wrongTries, lockedSeconds = pin.lockedSeconds)
        ui = ui.copy(screen = Screen.Pin(PinMode.Unlock), playerExpanded = false)
        pinTouched()
    }

    /** Auto-cancels after [PIN_IDLE_MS] of untouched keypad. */
    private var pinIdle: Job? = null
    private var pinLock: Job? = null

    private fun pinTouched() {
        pinIdle?.cancel()
        // Every keypad touch restarts the 10-second countdown.
        pinIdle = viewModelScope.launch {
            delay(PIN_IDLE_MS)
            pinCancel()
        }
    }

    /** Appends a digit, then acts once six are in. */
    fun pinDigit(d: Int) {
        val mode = (ui.screen as? Screen.Pin)?.mode ?: return
        if (pin.lockedSeconds > 0) return // input ignored while locked out
        pinTouched()
        // The digit's decimal text is appended to the string.
        val entered = pin.entered + d
        pin = pin.copy(entered = entered, error = false)
        if (entered.length < Settings.PIN_LENGTH) return

        when (mode) {
            PinMode.Unlock -> {
                if (entered == settings.pin) {
                    pinIdle?.cancel()
                    // A fresh PinState also clears the wrong-try count after a correct code.
                    pin = PinState()
                    ui = ui.copy(screen = Screen.Settings)
                } else wrongPin()
            }
            PinMode.New -> {
                pin = PinState()
                ui = ui.copy(screen = Screen.Pin(PinMode.Repeat(entered)))
            }
            is PinMode.Repeat -> {
                if (entered == mode.first) {
                    settings.pin = entered
                    pinIdle?.cancel()
                    pin = PinState()
                    ui = ui.copy(screen = Screen.Settings)
                } else {
                    // A mismatched repeat goes back to choosing a new code. It counts as an error
                    // but not as a wrong try, so changing the code never locks the pad.
                    pin = pin.copy(
                        entered = "", error = true,
                        errorCount = pin.errorCount + 1,
                    )
                    ui = ui.copy(screen = Screen.Pin(PinMode.New))
                }
            }
        }
    }

    /** Counts a wrong code, and locks the pad for [PIN_LOCK_SECONDS] after [PIN_MAX_TRIES] of them. */
    private fun wrongPin() {
        val tries = pin.wrongTries + 1
        pin = pin.copy(
            entered = "", error = true,
            errorCount = pin.errorCount + 1, wrongTries = tries,
        )
        if (tries < PIN_MAX_TRIES) return
        // The try count resets here, so after the 30 seconds another five wrong codes are needed
        // before the next lockout.
        pin = pin.copy(wrongTries = 0, lockedSeconds = PIN_LOCK_SECONDS)
        // The idle timer would call pinCancel, which closes the keypad mid-countdown, so it is
        // stopped for the countdown.
        pinIdle?.cancel()
        pinLock?.cancel()
        pinLock = viewModelScope.launch {
            while (pin.lockedSeconds > 0) {
                delay(1000)
                pin = pin.copy(lockedSeconds = pin.lockedSeconds - 1)
            }
            pin = pin.copy(error = false) // unlocked, but the pad reopens blank
            pinTouched()
        }
    }

    /** Drops the last digit, so a mistake doesn't cost the whole code. */
    fun pinBackspace() {
        if (pin.lockedSeconds > 0) return
        pinTouched()
        pin = pin.copy(entered = pin.entered.dropLast(1), error = false)
    }

    /** Abandon the keypad — back to browsing (or to settings when changing the code), nothing saved. */
    fun pinCancel() {
        pinIdle?.cancel()
        // The idle timer is cancelled even when the keypad isn't showing; only then is the screen
        // checked. A lockout keeps counting down.
        val mode = (ui.screen as? Screen.Pin)?.mode ?: return
        pin = PinState(wrongTries = pin.wrongTries, lockedSeconds = pin.lockedSeconds)
        // Unlock came from browsing; New and Repeat came from Settings.
        ui = ui.copy(screen = if (mode == PinMode.Unlock) Screen.Browse else Screen.Settings)
    }

    fun closeSettings() {
        if (ui.screen == Screen.Settings) ui = ui.copy(screen = Screen.Browse)
    }

    /** From Settings: take the new-code keypad. */
    fun changePin() {
        pin = PinState()
        ui = ui.copy(screen = Screen.Pin(PinMode.New))
        pinTouched()
    }

    fun setEditMode(on: Boolean) {
        ui = ui.copy(editMode = on)
    }

    /** Persists the setting, then lets the host apply it. */
    fun setKiosk(on: Boolean) {
        settings.kiosk = on
        // Without a host the setting is saved but not applied.
        host?.applyKiosk(on)
    }

    /** Changing which tiles are shown drops any highlight. */
    fun setAllowVideos(on: Boolean) {
        settings.allowVideos = on
        ui = ui.copy(highlighted = null)
    }

    fun setShare(on: Boolean) {
        settings.share = on
        if (on) ShareService.start(app) else ShareService.stop(app)
    }

    fun setMaxVolume(percent: Int) {
        settings.maxVolume = percent
        // Reapplied at once so the new cap affects what is already playing.
        playback.applyVolume()
    }

    fun setQuietEnabled(on: Boolean) {
        settings.quietEnabled = on
        playback.quiet.check()
    }

    fun setQuietWindow(from: Int, until: Int) {
        settings.quietFrom = from
        settings.quietUntil = until
        playback.quiet.check()
    }

    fun setSleep(minutes: Int) {
        settings.sleepMinutes = minutes
        playback.sleep.arm(minutes)
    }

    fun exitApp() {
        // The sleep timer is disarmed with 0 before stopping, so it doesn't fire after exit.
        playback.sleep.arm(0)
        stopPlayback()
        host?.exitApp()
    }

    // ---- cue editing ----

    /** The cue markers a node can carry: folders have select and entry cues,
        files only select. */
    private fun markersOf(node: Node) =
        if (node.isBranch) listOf(MARKER_SELECT, MARKER_ENTRY) else listOf(MARKER_SELECT)

    /** Open the cue editor for [node]; only in edit mode while browsing. */
    fun openEdit(node: Node) {
        if (!ui.editMode || ui.screen !is Screen.Browse) return
        cues.stop()
        edit = EditState(node, node.name)
        refreshTakes()
        // No highlighted tile and no expanded player while editing.
        ui = ui.copy(screen = Screen.Edit, highlighted = null, playerExpanded = false)
    }

    /**
     * Re-read the markers' takes from disk. [EditState.selected] keeps a
     * still-valid pick and otherwise falls back to the first take; a
     * just-made [select] wins its [marker].
     */
    private fun refreshTakes(marker: String? = null, select: File? = null) {
        val e = edit ?: return
        val sides = sidecarHome(e.node)
        val prefix = sidecarPrefix(e.node)
        // Example: a folder yields {select: [...], entry: [...]}; a file yields only {select:
        // [...]}.
        val takes = markersOf(e.node).associateWith { Takes.list(sides, prefix, it) }
        // A pick survives only if its file is still listed; otherwise the first take wins, or null
        // when the marker has no takes.
        val selected = takes.mapValues { (m, list) ->
            val keep = if (m == marker) select else e.selected[m]
            (keep?.takeIf { f -> list.any { t -> t.file == f } }) ?: list.firstOrNull()?.file
        }
        // A refresh for the marker being recorded ends the recording marker once its take is over;
        // any other refresh keeps it.
        val keepRec = if (marker == e.recordingMarker && !recorder.recording) null else e.recordingMarker
        edit = e.copy(takes = takes, selected = selected, recordingMarker = keepRec)
    }

    /** Staged, committed by [saveEdit]. */
    fun setEditTitle(title: String) {
        edit = edit?.copy(title = title)
    }

    /** Write the staged title to the node's title sidecar (the file name never
        changes), then rescan just that folder so the title shows immediately.
        Empty or unchanged titles write nothing. Close after. */
    fun saveEdit() {
        val e = edit ?: return
        val staged = e.title.trim()
        viewModelScope.launch {
            // The trimmed title is compared with the file name, so a title equal to it writes no
            // sidecar.
            if (staged.isNotEmpty() && staged != e.node.name) {
                withContext(Dispatchers.IO) {
                    // A write failure is swallowed; the folder is still rescanned and the editor
                    // still closes.
                    runCatching {
                        titleSidecar(e.node).run {
                            parentFile?.mkdirs()
                            writeText("$staged\n")
                        }
                    }
                }
                refreshAfterEdit(e.node)
            }
            // Runs after the rescan, so the rebound edit is dropped only once the save has landed.
            closeEdit()
        }
    }

    /** Abandon the edits — the recording discards, the screen closes. */
    fun cancelEdit() = closeEdit()

    /** Closing the editor ends any recording and cue playback. Covers both
        save and cancel. */
    internal fun closeEdit() {
        recorder.cancel()
        cues.stop()
        edit = null
        if (ui.screen == Screen.Edit) ui = ui.copy(screen = Screen.Browse)
    }

    /**
     * Rescan only the folder the edited node is shown in (the node itself
     * when it's a folder), never the whole tree. Then rebind [edit].node by
     * file identity, so the staged copy doesn't hold the old name once a
     * save lands.
     */
    internal suspend fun refreshAfterEdit(node: Node) {
        // A folder is rescanned itself; a file is rescanned through its containing folder.
        val parent = if (node.isBranch) node.file else node.file.parentFile!!
        library.rescanDir(parent)
        ui = ui.copy(path = library.resolve(ui.path.map { it.file }))
        val e = edit ?: return
        // Resolving the path plus the node's own file and taking the last entry finds the
        // rescanned node. If resolution stops short, the last entry is some other file, so the old
        // node is kept instead.
        val fresh = library.resolve(ui.path.map { it.file } + e.node.file).lastOrNull()
        edit = e.copy(node = fresh?.takeIf { f -> f.file == e.node.file } ?: e.node)
    }

    /**
     * One Record button per marker. Recording is exclusive: pressing the
     * button of the marker being recorded stops it; any other button stops
     * the current recording and starts a new one for its marker.
     */
    fun toggleRecord(marker: String) {
        val e = edit ?: return
        if (recorder.recording) {
            // The marker is read before stopping so a press on the same button only stops.
            // recordingMarker is left set here; a later refreshTakes with a marker clears it.
            val active = e.recordingMarker
            recorder.stop()
            if (active == marker) return
        }
        cues.stop()
        // Set before starting so the editor shows which marker is recording.
        edit = e.copy(recordingMarker = marker)
        recorder.start { samples -> saveTake(marker, samples) }
    }

    /**
     * Post-capture, off the main thread: process the samples (see
     * [Pcm.process]) and save them as a take. The node only re-resolves when
     * the new take became the active one.
     */
    private fun saveTake(marker: String, samples: ShortArray) {
        // The state is read when the capture ends. If the editor has closed by then, nothing is
        // saved.
        val e = edit ?: return
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) {
                // The recorder's rate is passed to Takes.save below as well; the two must agree.
                val pcm = Pcm.process(samples, CueRecorder.RATE)
                // Whether the node already carries a cue for this marker, passed as Takes.save's
                // last argument.
                val had = if (marker == MARKER_ENTRY) e.node.entryCue != null else e.node.selectCue != null
                // A failed save yields null. The takes are still re-read, and no new take is
                // picked.
                runCatching {
                    Takes.save(
                        sidecarHome(e.node), sidecarPrefix(e.node),
                        marker, pcm, CueRecorder.RATE, had,
                    )
                }.getOrNull()
            }
            // The node is rebound before refreshTakes, which reads edit again and so sees the new
            // node.
            if (saved?.active == true) refreshAfterEdit(e.node)
            refreshTakes(marker, saved?.file)
        }
    }

    /** Marks [take] as the selected one for [marker]; nothing on disk changes. */
    fun selectTake(marker: String, take: Take) {
        edit = edit?.copy(selected = edit!!.selected + (marker to take.file))
    }

    /** Plays [take], or stops it if it is already playing. */
    fun playTake(take: Take) {
        if (cues.current == take.file) cues.stop() else cues.play(take.file)
    }

    /**
     * Make [take] the active cue for [marker], then select the active slot.
     * The node re-resolves only when the promotion succeeded.
     */
    fun useTake(marker: String, take: Take) {
        val e = edit ?: return
        viewModelScope.launch {
            cues.stop()
            val ok = withContext(Dispatchers.IO) { Takes.promote(sidecarHome(e.node), sidecarPrefix(e.node), marker, take) }
            if (ok) refreshAfterEdit(e.node)
            // Select the marker's active take.
            val activeFile = File(sidecarDir(sidecarHome(e.node)), Takes.activeName(sidecarPrefix(e.node), marker))
            refreshTakes(marker, activeFile)
        }
    }

    /** Deletes [take]; the node re-resolves when the active take went away. */
    fun deleteTake(marker: String, take: Take) {
        val e = edit ?: return
        viewModelScope.launch {
            if (cues.current == take.file) cues.stop() // never delete a file while it plays
            withContext(Dispatchers.IO) { Takes.delete(take) }
            // Only deleting the active take changes the node's cue, so only then is the folder
            // rescanned.
            if (take.active) refreshAfterEdit(e.node)
            refreshTakes(marker, null)
        }
    }

    /**
     * Keypad idle timeout 10 s, five wrong codes per round, 30 s lockout.
     */
    private companion object {
        const val PIN_IDLE_MS = 10_000L
        const val PIN_MAX_TRIES = 5
        const val PIN_LOCK_SECONDS = 30
    }
}
