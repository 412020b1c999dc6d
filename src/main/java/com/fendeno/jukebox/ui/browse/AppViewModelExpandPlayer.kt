/*
 * Wraps one AppViewModel as a no-argument callable that calls expandPlayer on it; arity 0, the
 * name and the JVM signature describe the reference.
 */
package com.fendeno.jukebox.ui.browse

import com.fendeno.jukebox.ui.AppViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AppViewModel.expandPlayer], passed as a `() -> Unit`. */
internal class AppViewModelExpandPlayer(receiver: AppViewModel) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "expandPlayer", "expandPlayer()V", 0), Function0<Any?> {
    /**
     * The cast holds because receiver is the AppViewModel given to the constructor.
     */
    override fun invoke(): Unit = (this.receiver as AppViewModel).expandPlayer()
}
