/*
 * Closed set of UI destinations; only Pin carries data, a PinMode.
 */
package com.fendeno.jukebox.ui

sealed interface Screen {
    data object Gate : Screen
    data class Pin(val mode: PinMode) : Screen
    data object Browse : Screen
    data object Edit : Screen
    data object Settings : Screen
}
