/*
 * Hosts the ExoPlayer inside a MediaSessionService and hands that session to whatever controller
 * asks, Playback's included. onCreate builds the player with media audio attributes and
 * audio-focus handling, routes Gain to the player volume, and builds the session with an activity
 * to open. onDestroy undoes this, detaching Gain before releasing the player and session. Removing
 * the task stops the service unless something is queued and set to play.
 */
package com.fendeno.jukebox.playback

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.fendeno.jukebox.MainActivity

/**
 * One ExoPlayer inside a MediaSession: lockscreen and Bluetooth controls,
 * the notification and headphone-unplug pause come with the session.
 */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true) // pause on headphone unplug
            .build()

        // Route the app's volume cap through Media3's software gain.
        Gain.attach { player.volume = it }

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
        // session's notification opens MainActivity.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(this, player)
            .setSessionActivity(openApp)
            .setCallback(Callback())
            .build()
    }

    /**
     * Every controller gets the same session, and they get null once the service has been
     * destroyed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        // The service keeps running after the app is swiped away only while playback is requested
        // and the queue is non-empty.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Detaching first stops Gain writing to a player that is about to be released.
        Gain.detach()
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    /** Accepts the requested items as-is, metadata included. */
    @OptIn(UnstableApi::class)
    private class Callback : MediaSession.Callback {
        /**
         * Returning the same list unchanged lets the URIs and metadata built by toMediaItem reach
         * the player.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(mediaItems)
    }
}
