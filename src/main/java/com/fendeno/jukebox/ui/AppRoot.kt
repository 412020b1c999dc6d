package com.fendeno.jukebox.ui

import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.media3.common.util.UnstableApi
import com.fendeno.jukebox.ui.admin.EditScreen
import com.fendeno.jukebox.ui.admin.NightScreen
import com.fendeno.jukebox.ui.admin.PinScreen
import com.fendeno.jukebox.ui.admin.SettingsScreen
import com.fendeno.jukebox.ui.browse.BrowseScreen
import com.fendeno.jukebox.ui.gate.StorageGateScreen
import com.fendeno.jukebox.ui.player.NowPlayingScreen
import com.fendeno.jukebox.ui.player.VideoScreen

/** The composition root: the screen [AppViewModel.ui] names, with the sleep timer's dim and night flash on top. */
@Composable
fun AppRoot(vm: AppViewModel, host: Host) {
    SideEffect { vm.host = host }
    val ui = vm.ui
    val sleep = vm.playback.sleep

    BackHandler(enabled = ui.screen != Screen.Gate) {
        // Read at the press, not at the last composition.
        when (vm.ui.screen) {
            is Screen.Pin -> vm.pinCancel()
            Screen.Settings -> vm.closeSettings()
            Screen.Edit -> vm.cancelEdit()
            else -> if (vm.ui.playerExpanded) vm.collapsePlayer() else vm.goUp()
        }
    }

    Box(Modifier.fillMaxSize()) {
        when (val screen = ui.screen) {
            Screen.Gate -> StorageGateScreen(vm, host::openAllFilesAccess)
            Screen.Browse -> Browsing(vm)
            is Screen.Pin -> {
                // Unlock is asked over browsing; a new PIN is chosen over settings.
                if (screen.mode == PinMode.Unlock) Browsing(vm) else SettingsScreen(vm)
                PinScreen(vm, screen.mode)
            }
            Screen.Settings -> SettingsScreen(vm)
            Screen.Edit -> vm.edit?.let { EditScreen(vm, it) }
        }
        if (sleep.dim > 0f) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = sleep.dim)))
        AnimatedVisibility(sleep.night, enter = fadeIn(), exit = fadeOut(), content = ComposableSingletonsAppRootKt.nightScreen)
    }
}

/** Browsing, or what covers it: the night screen in quiet hours, else the expanded player. */
@OptIn(UnstableApi::class)
@Composable
private fun Browsing(vm: AppViewModel) {
    val playback = vm.playback
    val state = playback.state
    val current = state.current
    when {
        playback.quiet.active -> NightScreen(onClick = vm::openAdmin)
        vm.ui.playerExpanded && current != null && current.isVideo ->
            VideoScreen(state, playback.player, vm.settings.kiosk, vm::collapsePlayer, playback::togglePause, playback::seekTo)
        vm.ui.playerExpanded && current != null ->
            NowPlayingScreen(state, vm::collapsePlayer, playback::togglePause, playback::prev, playback::next, playback::seekTo)
        else -> BrowseScreen(vm)
    }
}
