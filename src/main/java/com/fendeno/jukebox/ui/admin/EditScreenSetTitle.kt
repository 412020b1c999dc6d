/*
 * Adapts AppViewModel.setEditTitle into a one-argument Function1 bound to a receiver; arity 1 and
 * the JVM descriptor name its single String parameter.
 */
package com.fendeno.jukebox.ui.admin

import com.fendeno.jukebox.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// reference was (::setEditTitle)
private class EditScreenSetTitle(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setEditTitle", "setEditTitle(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<String, Any?> {

    /**
     * Passes the title through unchanged; a receiver that is not an AppViewModel fails the cast.
     */
    override fun invoke(title: String) {
        (this.receiver as AppViewModel).setEditTitle(title)
    }
}
