package com.fendeno.jukebox.library

/** The kinds of sidecar the scanner reacts to: titles, selections and folder entries. */
sealed interface Sidecar {
    /** A directory's entry sidecar ([MARKER_ENTRY]). */
    data object FolderEntry : Sidecar

    /** A directory's selection memory ([MARKER_SELECT]). */
    data object FolderSelect : Sidecar

    /** A directory's display name ([MARKER_TITLE]). */
    data object FolderTitle : Sidecar

    /** A single's selection memory, keyed by its [stem]. */
    data class LeafSelect(val stem: String) : Sidecar

    /** A single's display name, keyed by its [stem]. */
    data class LeafTitle(val stem: String) : Sidecar
}
