/*
 * Plays one local audio file at a time through its own ExoPlayer and publishes the file and
 * position as Compose state. play resets that state, lowers the shared Gain.duck, starts playback
 * and launches a ticker that polls the position every 200 ms on the main dispatcher. Playback
 * ending, a player error and stop all lead to finish, which cancels the ticker, clears the state
 * and puts duck back to 1.
 */
package com.fendeno.jukebox.playback

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Plays a single cue file and publishes its position; while a cue plays,
 *  [Gain.duck] is lowered to [DUCK]. */
class CuePlayer(context: Context) {
    private val player = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(),
            false,
        )
        .build()

    var current: File? by mutableStateOf(null)
        private set
    var positionMs: Long by mutableStateOf(0L)
        private set

    private var ticker: Job? = null
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) finish()
            }
            override fun onPlayerError(error: PlaybackException) = finish()
        })
    }

    /** Starts [file] from the beginning, replacing any cue already playing. */
    fun play(file: File?) {
        if (file == null) return
        current = file
        positionMs = 0L
        // The cue's volume is taken from Gain.volume once, when the cue starts.
        player.volume = Gain.volume
        // With volume 0.8 and no sleep fade, Gain.effective becomes 0.8 × 1 × 0.2 = 0.16.
        Gain.duck = DUCK
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        player.prepare()
        player.play()
        // Cancelling the previous ticker keeps a single loop writing positionMs.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                positionMs = player.currentPosition.coerceAtLeast(0)
                delay(200)
            }
        }
    }

    fun stop() {
        // When nothing is playing, this returns early and duck is left untouched.
        if (current == null) return
        player.stop()
        player.clearMediaItems()
        finish()
    }

    private fun finish() {
        ticker?.cancel(); ticker = null
        current = null
        positionMs = 0L
        Gain.duck = 1f
    }

    private companion object {
        const val DUCK = 0.2f
    }
}
