@file:JvmName("TakesKt")

package com.fendeno.jukebox.recorder

/**
 * Used as a marker; with no prefix its active take is "select.wav".
 */
const val MARKER_SELECT = "select"

const val MARKER_ENTRY = "entry"
