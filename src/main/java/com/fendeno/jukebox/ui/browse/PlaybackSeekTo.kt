/*
 * Wraps one Playback as a one-argument callable that calls seekTo with a Float; arity 1 and the
 * JVM signature describe the reference.
 */
package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.playback.Playback
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [Playback.seekTo], passed as a `(Float) -> Unit`. */
internal class PlaybackSeekTo(receiver: Playback) : FunctionReferenceImpl(1, receiver, Playback::class.java, "seekTo", "seekTo(F)V", 0), Function1<Float, Any?> {
    /**
     * The fraction passes through unchanged, and receiver is the Playback given to the
     * constructor.
     */
    override fun invoke(fraction: Float): Unit = (this.receiver as Playback).seekTo(fraction)
}
