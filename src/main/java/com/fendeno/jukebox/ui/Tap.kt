package com.fendeno.jukebox.ui

/** Result of tapping a node. */
enum class Tap { Highlighted, Entered, Played }
