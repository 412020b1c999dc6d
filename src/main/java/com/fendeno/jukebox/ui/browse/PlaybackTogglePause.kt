/*
 * Wraps one Playback as a no-argument callable that calls togglePause on it; arity 0, the name and
 * the JVM signature describe the reference.
 */
package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.playback.Playback
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [Playback.togglePause], passed as a `() -> Unit`. */
internal class PlaybackTogglePause(receiver: Playback) : FunctionReferenceImpl(0, receiver, Playback::class.java, "togglePause", "togglePause()V", 0), Function0<Any?> {
    /**
     * The cast holds because receiver is the Playback given to the constructor.
     */
    override fun invoke(): Unit = (this.receiver as Playback).togglePause()
}
