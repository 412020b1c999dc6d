/*
 * Builds the admin settings screen in Compose, reading its values from AppViewModel and handing
 * user changes back to view-model methods such as setKiosk, setSleep and exitApp. SettingsScreen
 * lays out a scrolling column under a collapsing top bar and delegates repeated layouts to
 * SwitchRow and SleepRow. SleepRow keeps its own minute countdown, refreshed by a coroutine while
 * the sleep timer is armed, and converts the timer's milliseconds to whole minutes rounded up.
 * Quitting the app takes two steps: the exit button only raises a confirmation dialog, and exitApp
 * runs from that dialog.
 */
package com.fendeno.jukebox.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.fendeno.jukebox.R
import com.fendeno.jukebox.playback.SleepTimer
import com.fendeno.jukebox.ui.AppViewModel
import kotlinx.coroutines.delay

/**
 * Composes the full settings page, and the exit confirmation dialog on top of it when confirmQuit
 * is set.
 */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val settings = vm.settings
    // With exitUntilCollapsed, the large title shrinks as the list scrolls up and grows back only
    // once the list returns to its top.
    val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Held with remember so the dialog stays open across recompositions until a button or
    // dismissal clears it.
    var confirmQuit by remember { mutableStateOf(false) }

    // Wiring the bar's nestedScrollConnection into the Scaffold lets the column's verticalScroll
    // drive the bar's collapse.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = {
                    Text(stringResource(R.string.settings))
                },
                navigationIcon = {
                    IconButton(onClick = vm::closeSettings) {
                        // The auto-mirrored arrow flips in right-to-left layouts so it still
                        // points back.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
                scrollBehavior = scroll,
                colors = TopAppBarDefaults.largeTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    scrolledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The width is capped at 640dp before fillMaxWidth, so on wide screens the list stays
            // narrow and the Box centres it, while narrow screens use their full width.
            Column(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 32.dp),
            ) {
                // Edit mode is read from vm.ui, not from settings like the other switches.
                SwitchRow(
                    title = stringResource(R.string.edit_mode),
                    subtitle = stringResource(R.string.edit_mode_hint),
                    checked = vm.ui.editMode,
                    onChecked = vm::setEditMode,
                )
                SwitchRow(
                    title = stringResource(R.string.kiosk),
                    subtitle = stringResource(R.string.kiosk_hint),
                    checked = settings.kiosk,
                    onChecked = vm::setKiosk,
                )
                SwitchRow(
                    title = stringResource(R.string.allow_videos),
                    subtitle = stringResource(R.string.allow_videos_hint),
                    checked = settings.allowVideos,
                    onChecked = vm::setAllowVideos,
                )

                // MaxVolumeRow and QuietHoursRow get the whole view model and read their own state
                // from it.
                MaxVolumeRow(vm)

                HorizontalDivider()

                QuietHoursRow(vm)

                HorizontalDivider()

                ShareRow(
                    checked = settings.share,
                    state = vm.share.state,
                    onChange = vm::setShare,
                )

                HorizontalDivider()

                SleepRow(vm)

                HorizontalDivider()

                // counts() is destructured in order as albums, then tracks, which are passed to
                // the library_counts string in that same order.
                val (albums, tracks) = vm.library.counts()
                ListItem(
                    headlineContent = { Text(stringResource(R.string.library_folder)) },
                    supportingContent = {
                        Column {
                            // The absolute path is shown in monospace so the folder location reads
                            // exactly as stored.
                            Text(
                                text = vm.library.root.absolutePath,
                                fontFamily = FontFamily.Monospace,
                            )
                            // The rescan button just below is disabled while vm.library.scanning
                            // is true, so a scan cannot be started while one is already running.
                            Text(stringResource(R.string.library_counts, albums, tracks))
                        }
                    },
                    trailingContent = {
                        TextButton(
                            onClick = vm::rescan,
                            enabled = !vm.library.scanning,
                        ) { Text(stringResource(R.string.rescan)) }
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
                )

                HorizontalDivider()

                // The whole item is clickable; the chevron has a null content description, so
                // accessibility services skip it as decoration.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.change_pin)) },
                    modifier = Modifier.clickable(onClick = vm::changePin),
                    trailingContent = {
                        Icon(Icons.Filled.ChevronRight, contentDescription = null)
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
                )

                HorizontalDivider()

                Spacer(Modifier.height(24.dp))

                // Leaving the app goes through a confirmation dialog.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Only sets confirmQuit; nothing exits until the dialog's confirm button is
                    // pressed.
                    OutlinedButton(
                        onClick = { confirmQuit = true },
                        modifier = Modifier.height(56.dp),
                    ) { Text(stringResource(R.string.exit_app)) }
                }
            }
        }
    }

    if (confirmQuit) {
        // Declared after the Scaffold, so the dialog is drawn over the whole screen.
        AlertDialog(
            onDismissRequest = { confirmQuit = false },
            title = { Text(stringResource(R.string.exit_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmQuit = false
                    vm.exitApp()
                }) { Text(stringResource(R.string.exit_app)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmQuit = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
}

/**
 * Renders a labelled switch in which the whole row, not just the switch, toggles the value.
 */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChecked: (Boolean) -> Unit,
) {
    // The Switch gets a null onCheckedChange so it only shows the state; taps go to the row's
    // toggleable, which has Role.Switch, giving one touch target and one accessibility
    // announcement.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.toggleable(
            value = checked,
            role = Role.Switch,
            onValueChange = onChecked,
        ),
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/**
 * Shows the sleep timer's remaining minutes and a row of preset buttons for choosing its length.
 */
@Composable
private fun SleepRow(model: AppViewModel) {
    val timer = model.playback.sleep
    // remember computes the starting value only on first composition; the LaunchedEffect below
    // re-seeds it whenever the deadline changes.
    var remaining by remember { mutableIntStateOf(timer.minutesLeft()) }
    // Re-seeded whenever the deadline changes; ticks every 15 s so
    // the label follows the clock while the timer is armed.
    LaunchedEffect(timer.deadline) {
        // minutesLeft rounds up and never shows 0 while armed: 61,000 ms becomes (61,000 + 59,999)
        // / 60,000 = 2, and 0 ms becomes 0, lifted to 1.
        remaining = timer.minutesLeft()
        // The loop ends on the first check after the timer disarms, after one last update sets
        // remaining to 0; Compose cancels the coroutine when the row leaves composition or the
        // deadline key changes.
        while (timer.armed) {
            delay(15_000L)
            remaining = timer.minutesLeft()
        }
    }
    ListItem(
        headlineContent = { Text(stringResource(R.string.sleep_timer)) },
        supportingContent = {
            Column {
                Text(
                    text = if (timer.armed) {
                        stringResource(R.string.sleep_ends_in, remaining)
                    } else {
                        stringResource(R.string.sleep_hint)
                    },
                )
                Spacer(Modifier.height(8.dp))
                SingleChoiceSegmentedButtonRow {
                    // A preset is highlighted when it equals settings.sleepMinutes, not from the
                    // timer itself, so the selection follows the saved setting.
                    SleepChoices.forEachIndexed { i, minutes ->
                        SegmentedButton(
                            selected = model.settings.sleepMinutes == minutes,
                            onClick = { model.setSleep(minutes) },
                            shape = SegmentedButtonDefaults.itemShape(
                                index = i,
                                count = SleepChoices.size,
                            ),
                        ) {
                            // The 0 preset is labelled as off instead of "0 min", matching
                            // setSleep(0) turning the timer off.
                            if (minutes == 0) {
                                Text(stringResource(R.string.sleep_off))
                            } else {
                                Text(stringResource(R.string.sleep_min, minutes))
                            }
                        }
                    }
                }
            }
        },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/** Sleep timer presets in minutes; 0 turns the timer off. */
private val SleepChoices = listOf(0, 15, 30, 60)

/** Whole minutes left, rounded up; 0 when disarmed. */
private fun SleepTimer.minutesLeft(): Int =
    if (armed) ((remainingMs() + 59_999L) / 60_000L).toInt().coerceAtLeast(1) else 0
