/*
 * PIN pad modes: Unlock, New, and Repeat, which holds a first string.
 */
package com.fendeno.jukebox.ui

sealed interface PinMode {
    data object Unlock : PinMode
    data object New : PinMode
    data class Repeat(val first: String) : PinMode
}
