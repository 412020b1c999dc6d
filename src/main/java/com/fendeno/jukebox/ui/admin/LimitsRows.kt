/*
 * Builds two admin settings rows, one for the maximum volume and one for quiet hours. Both read
 * current values from vm.settings each time they compose and change them only through AppViewModel
 * setters, so what is shown follows the view model's stored settings. Quiet-hour times are held as
 * minutes after midnight and are edited one end at a time in a dialog.
 */
package com.fendeno.jukebox.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.fendeno.jukebox.R
import com.fendeno.jukebox.playback.QuietHours
import com.fendeno.jukebox.ui.AppViewModel

/**
 * The slider has range 20 to 100 with 7 steps, so it stops at 20, 30, and so on up to 100. Each
 * drag calls setMaxVolume with the value cut down to tens: 57.3 becomes 5.73, truncated to 5, so
 * 50.
 */
@Composable
fun MaxVolumeRow(vm: AppViewModel) {
    val max = vm.settings.maxVolume
    ListItem(
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        headlineContent = { Text(stringResource(R.string.max_volume, max)) },
        supportingContent = {
            Column {
                Text(stringResource(R.string.max_volume_hint))
                // Snaps the slider value down to a multiple of 10.
                Slider(
                    value = max.toFloat(),
                    onValueChange = { vm.setMaxVolume((it / 10).toInt() * 10) },
                    valueRange = 20f..100f,
                    steps = 7,
                )
            }
        },
    )
}

/**
 * Tapping anywhere on the row flips quietEnabled, and the two buttons set picking, which opens a
 * single time dialog for that end of the window. The trailing Switch gets a null callback, so it
 * only mirrors the state and the row's toggleable receives the click.
 */
@Composable
fun QuietHoursRow(vm: AppViewModel) {
    val s = vm.settings
    // A null value means no dialog is shown; "from" or "until" says which end of the window is
    // being edited.
    var picking by remember { mutableStateOf<String?>(null) }   // "from" | "until"

    ListItem(
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        // Whole row toggles.
        modifier = Modifier.toggleable(
            value = s.quietEnabled,
            role = Role.Switch,
            onValueChange = vm::setQuietEnabled,
        ),
        headlineContent = { Text(stringResource(R.string.quiet_hours)) },
        supportingContent = {
            Column {
                Text(stringResource(R.string.quiet_hours_hint))
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { picking = "from" }) {
                        Text(stringResource(R.string.quiet_from, QuietHours.label(s.quietFrom)))
                    }
                    Spacer(Modifier.width(12.dp))
                    OutlinedButton(onClick = { picking = "until" }) {
                        Text(stringResource(R.string.quiet_until, QuietHours.label(s.quietUntil)))
                    }
                }
            }
        },
        trailingContent = {
            Switch(checked = s.quietEnabled, onCheckedChange = null)
        },
    )

    // Copied into a local val because a delegated var cannot be smart-cast, and the lambdas below
    // then capture one fixed non-null value.
    val editing = picking
    if (editing != null) {
        // Times are minutes after midnight, so 1350 gives the picker hour 22 and minute 30.
        val initial = if (editing == "from") s.quietFrom else s.quietUntil
        // Because this call sits inside the if, the remembered state is dropped when the dialog
        // closes, so each opening starts from the stored time rather than from an earlier unsaved
        // edit.
        val timeState = rememberTimePickerState(initial / 60, initial % 60, is24Hour = true)
        // OK turns hour*60+minute back into minutes (22:30 gives 1350) and sends it with the other
        // end unchanged, so each dialog changes one end only. Dismissing or Cancel just clears
        // picking without saving.
        AlertDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(onClick = {
                    val mins = timeState.hour * 60 + timeState.minute
                    if (editing == "from") vm.setQuietWindow(mins, s.quietUntil)
                    else vm.setQuietWindow(s.quietFrom, mins)
                    picking = null
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { picking = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(
                    stringResource(
                        if (editing == "from") R.string.quiet_from_title
                        else R.string.quiet_until_title,
                    ),
                )
            },
            text = { TimeInput(state = timeState) },
        )
    }
}
