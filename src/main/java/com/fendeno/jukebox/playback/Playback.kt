/*
 * Keeps a Compose-observable snapshot of playback and sends commands to a Media3 MediaController
 * bound to PlaybackService. Every command goes through withController, which runs it at once when
 * connected, or else queues it and starts connect; the async build then replays the queue in
 * order. Player.Listener callbacks write track changes, play state and position back into
 * stateHolder, and a 250 ms ticker refreshes the position while playing. The sleep timer and
 * curfew share the coroutine scope and both get stop as their callback, and playFolder is refused
 * while the curfew is active.
 */
package com.fendeno.jukebox.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import com.fendeno.jukebox.library.LibraryRepository
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.library.playableLeaves
import com.fendeno.jukebox.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Drives [PlaybackService] through a MediaController and mirrors its state in [PlaybackState]. */
class Playback(
    private val context: Context,
    private val settings: Settings,
    private val library: LibraryRepository,
) {
    /**
     * mutableStateOf lets Compose readers recompose whenever the value is replaced; each update
     * swaps in a whole new PlaybackState copy rather than mutating one.
     */
    private val stateHolder = mutableStateOf(PlaybackState())
    val state: PlaybackState get() = stateHolder.value

    /**
     * Main.immediate keeps the ticker on the main thread, and SupervisorJob stops one failed child
     * job from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    val sleep = SleepTimer(scope, { stop() }, { settings.sleepMinutes = 0 })
    val quiet = Curfew(settings, scope) { stop() }

    private var controller: MediaController? = null
    /**
     * Guards against building a second controller while the first build is still in flight.
     */
    private var connecting = false
    /**
     * Blocks queued before connection, replayed in insertion order. If the build fails they stay
     * queued, and the next withController call retries connect and then replays them all.
     */
    private val pending = ArrayList<(MediaController) -> Unit>()
    private var ticker: Job? = null

    /** The live player, or null until the controller is connected. */
    val player: Player? get() = controller

    /** Builds the controller asynchronously. Commands issued before it
     *  resolves are queued and replayed. */
    fun connect() {
        if (controller != null || connecting) return
        connecting = true
        // Pushes the saved volume into Gain on every new connection attempt.
        applyVolume()
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            // A failed or cancelled build gives null, which leaves controller null so a later
            // command retries.
            val c = runCatching { future.get() }.getOrNull()
            connecting = false
            if (c != null) {
                controller = c
                // The listener is attached before the replay so that events caused by the replayed
                // commands still reach the state.
                c.addListener(listener)
                pending.forEach { it(c) }
                pending.clear()
            }
        }, MoreExecutors.directExecutor())
    }

    private fun withController(block: (MediaController) -> Unit) {
        controller?.let(block) ?: run {
            pending += block
            connect()
        }
    }

    /** Plays [start] within [folder]'s queue (its playable leaves). */
    fun playFolder(folder: Node, start: Node, allowVideos: Boolean) {
        if (quiet.active) return
        // Files the library has marked unplayable are dropped; if start is one of them,
        // indexOfFirst gives -1 and the call does nothing.
        val queue = folder.playableLeaves(allowVideos)
            .filter { it.file !in library.unplayable }
        val index = queue.indexOfFirst { it.file == start.file }.takeIf { it >= 0 } ?: return
        // State is set before the controller acts so the UI shows the new track at once; position
        // and duration fall back to their 0 defaults.
        stateHolder.value = PlaybackState(
            folder = folder,
            queue = queue,
            current = queue[index],
            playWhenReady = true,
        )
        withController { c ->
            c.setMediaItems(queue.map { it.toMediaItem(folder) }, index, 0L)
            c.prepare()
            c.play()
        }
    }

    /**
     * Checks playWhenReady rather than isPlaying, so a player that is buffering but requested to
     * play gets paused.
     */
    fun togglePause() = withController { c ->
        if (c.playWhenReady) c.pause() else c.play()
    }

    fun restart() = withController { c -> c.seekTo(0); c.play() }

    /**
     * At the last item this does nothing.
     */
    fun next() = withController { c -> if (c.hasNextMediaItem()) c.seekToNextMediaItem() }

    /** Restarts the song instead if more than 3 seconds in. */
    fun prev() = withController { c ->
        if (c.currentPosition > 3000 || !c.hasPreviousMediaItem()) c.seekTo(0)
        else c.seekToPreviousMediaItem()
    }

    fun seekTo(fraction: Float) = withController { c ->
        val duration = c.duration
        // An unknown or zero duration makes the seek a no-op. Example: fraction 0.5 with duration
        // 200000 gives target 100000, written to state at once so the bar does not jump back
        // before the next tick.
        if (duration > 0) {
            val target = (fraction.coerceIn(0f, 1f) * duration).toLong()
            c.seekTo(target)
            stateHolder.value = state.copy(positionMs = target)
        }
    }

    fun stop() {
        withController { c ->
            c.stop()
            c.clearMediaItems()
        }
        // State clears immediately even when the stop itself is still queued waiting for a
        // connection.
        stateHolder.value = PlaybackState()
    }

    fun setVolume(percent: Int) {
        settings.volume = percent.coerceIn(0, 100)
        applyVolume()
    }

    fun applyVolume() {
        // Example: volume 80 and maxVolume 50 give 0.8 × 0.5 = 0.4.
        Gain.volume = settings.volume / 100f * (settings.maxVolume / 100f)
    }

    // ── internals ──────────────────────────────────────────────────────────

    private fun Node.toMediaItem(folder: Node): MediaItem =
        MediaItem.Builder()
            .setUri(Uri.fromFile(file))
            .setMediaId(file.path)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(name)
                    .setArtist(folder.name)
                    .setArtworkUri((cover ?: folder.cover)?.let { Uri.fromFile(it) })
                    .setMediaType(if (isVideo) MediaMetadata.MEDIA_TYPE_VIDEO
                    else MediaMetadata.MEDIA_TYPE_MUSIC)
                    .build(),
            )
            .build()

    private fun publishPosition() {
        // The coercions keep unset, negative times out of the state before the duration is known.
        val c = controller ?: return
        stateHolder.value = state.copy(
            positionMs = c.currentPosition.coerceAtLeast(0),
            durationMs = c.duration.coerceAtLeast(0),
        )
    }

    private fun startTicker() {
        // Cancelling first ensures only one polling loop runs at a time.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                publishPosition()
                delay(250)
            }
        }
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
        // One final read so the paused position is exact instead of up to 250 ms stale.
        publishPosition()
    }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val path = mediaItem?.mediaId
            // A null item or an id not in the queue makes current null, which also makes
            // state.active false.
            stateHolder.value = state.copy(
                current = state.queue.firstOrNull { it.file.path == path },
                positionMs = 0,
                durationMs = 0,
            )
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            stateHolder.value = state.copy(isPlaying = isPlaying)
            if (isPlaying) startTicker() else stopTicker()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            stateHolder.value = state.copy(playWhenReady = playWhenReady)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Publishing on READY shows the duration even before playback starts.
                Player.STATE_READY -> publishPosition()
                // Finishing the queue resets the whole state through stop.
                Player.STATE_ENDED -> stop()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Mark the broken file unplayable and roll to the next track.
            state.current?.let { library.markUnplayable(it.file) }
            withController { c ->
                if (c.hasNextMediaItem()) {
                    c.seekToNextMediaItem()
                    // A player error leaves the player idle, so it must be prepared again before
                    // play.
                    c.prepare()
                    c.play()
                } else {
                    // The controller is connected here, so stop's own withController runs
                    // immediately.
                    stop()
                }
            }
        }
    }
}
