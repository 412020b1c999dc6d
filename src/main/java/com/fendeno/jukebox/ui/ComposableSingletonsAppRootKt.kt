/*
 * Holds one composable lambda that shows NightScreen, callable in an AnimatedVisibilityScope.
 */
package com.fendeno.jukebox.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.fendeno.jukebox.ui.admin.NightScreen

internal object ComposableSingletonsAppRootKt {

  val nightScreen: @Composable AnimatedVisibilityScope.() -> Unit = {
    NightScreen()
  }
}
