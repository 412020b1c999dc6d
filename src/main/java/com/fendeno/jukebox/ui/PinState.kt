package com.fendeno.jukebox.ui

/** Estado do teclado do PIN. */
data class PinState(
    val entered: String = "",
    val error: Boolean = false,
    val errorCount: Int = 0,
    val wrongTries: Int = 0,
    val lockedSeconds: Int = 0,
)
