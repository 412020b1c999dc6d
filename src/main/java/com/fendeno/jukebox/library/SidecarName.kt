package com.fendeno.jukebox.library

/** `<prefix>.<marker>-<n>.<ext>` broken into its parts; `n == 0` means "no suffix". */
data class SidecarName(val prefix: String, val marker: String, val ordinal: Int, val ext: String)
