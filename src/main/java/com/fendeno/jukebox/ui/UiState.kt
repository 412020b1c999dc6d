/*
 * Immutable UI state snapshot; the defaults open the Gate screen with an empty node path, no
 * highlight, and every flag false.
 */
package com.fendeno.jukebox.ui

import com.fendeno.jukebox.library.Node
import java.io.File

data class UiState(
    val screen: Screen = Screen.Gate,
    val path: List<Node> = emptyList(),
    /** The currently highlighted tile, if any. */
    val highlighted: File? = null,
    val playerExpanded: Boolean = false,
    val editMode: Boolean = false,
    val notificationsAsked: Boolean = false,
)
