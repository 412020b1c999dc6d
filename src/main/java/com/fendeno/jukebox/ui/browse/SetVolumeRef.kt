/*
 * Wraps one AppViewModel as a one-argument callable that calls setVolume with an Int; arity 1 and
 * the JVM signature describe the reference.
 */
package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.ui.AppViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AppViewModel.setVolume], passed as an `(Int) -> Unit`. */
internal class SetVolumeRef(receiver: AppViewModel) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setVolume", "setVolume(I)V", 0), Function1<Int, Any?> {
    /**
     * The percent passes through without clamping, and receiver is the AppViewModel given to the
     * constructor.
     */
    override fun invoke(percent: Int): Unit = (this.receiver as AppViewModel).setVolume(percent)
}
