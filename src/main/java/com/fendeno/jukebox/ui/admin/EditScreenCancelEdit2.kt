/*
 * Adapts AppViewModel.cancelEdit into a zero-argument Function0 object bound to the receiver given
 * at construction, with arity 0 declared to match.
 */
package com.fendeno.jukebox.ui.admin

import com.fendeno.jukebox.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// reference was (::cancelEdit)
private class EditScreenCancelEdit2(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "cancelEdit", "cancelEdit()V", 0),
    kotlin.jvm.functions.Function0<Any?> {

    /**
     * The cast throws ClassCastException unless the receiver is an AppViewModel.
     */
    override fun invoke() {
        (this.receiver as AppViewModel).cancelEdit()
    }
}
