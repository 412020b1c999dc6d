/*
 * Renders the tile editor as a Compose screen that reads an EditState snapshot and hands user
 * actions back to AppViewModel, keeping only a permission flag and a pending-delete take as local
 * UI state. EditScreen builds the scaffold, the title field and one or two CueCard instances, each
 * keyed by a marker string that picks that cue's takes and selection out of maps held in the
 * state. CueCard combines the shared recorder's running flag with the state's recording marker to
 * decide which card shows the live timer and level bar. Record taps go through a microphone
 * permission check before reaching the view model. RecordDisc is a stateless button that pulses
 * only while its card is recording.
 */
package com.fendeno.jukebox.ui.admin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.fendeno.jukebox.R
import com.fendeno.jukebox.library.CoverAspect
import com.fendeno.jukebox.library.MARKER_ENTRY
import com.fendeno.jukebox.library.MARKER_SELECT
import com.fendeno.jukebox.recorder.Take
import com.fendeno.jukebox.ui.AppViewModel
import com.fendeno.jukebox.ui.CoverImage
import com.fendeno.jukebox.ui.EditState
import com.fendeno.jukebox.ui.formatTime
import com.fendeno.jukebox.ui.theme.Track

/**
 * Edit screen for a single tile: a title field and one cue card per
 * recordable cue ("select" always, "entry" only for branch nodes).
 *
 * Each cue card has a red record disc that pulses while recording, shows the
 * elapsed time and an input-level bar during a recording, and asks the system
 * for microphone access when it is missing.
 *
 * Existing takes are listed as selectable rows. The selected row is
 * highlighted and the active take is marked with a chip. For the selected
 * take, "Use" makes it active, "Play" auditions it and "Delete" removes it
 * after a confirmation dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(vm: AppViewModel, edit: EditState) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The Box clips to 10dp rounded corners, so the square cover drawn inside
                        // it gets rounded edges at the same 40dp size.
                        Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))) {
                            CoverImage(edit.node, CoverAspect.Square, Modifier.size(40.dp))
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(R.string.edit_tile))
                    }
                },
                navigationIcon = {
                    IconButton(onClick = vm::cancelEdit) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel calls the same cancelEdit handler as the back arrow, so both ways out
                    // behave the same; only Save reaches saveEdit.
                    TextButton(onClick = vm::cancelEdit) {
                        Text(stringResource(R.string.cancel))
                    }
                    Spacer(Modifier.width(16.dp))
                    Button(onClick = vm::saveEdit, modifier = Modifier.height(56.dp)) {
                        Text(stringResource(R.string.save))
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopCenter
        ) {
            // widthIn comes before fillMaxWidth, so the column fills the width only up to 640dp;
            // on a wider screen the outer Box's TopCenter alignment centers it. verticalScroll
            // sits before padding, so the padding scrolls with the content rather than staying
            // fixed.
            Column(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                // Elements pack to the top and the slack falls below them.
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The field shows whatever edit.title holds. Each keystroke goes to setEditTitle,
                // and new text appears only once the updated state comes back through
                // recomposition.
                OutlinedTextField(
                    value = edit.title,
                    onValueChange = vm::setEditTitle,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.edit_title_label)) },
                    supportingText = { Text(stringResource(R.string.edit_title_hint)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true
                )

                // The marker string is the key that CueCard uses to look up this cue's takes,
                // selection and recording status in the shared EditState.
                CueCard(
                    model = vm,
                    state = edit,
                    marker = MARKER_SELECT,
                    title = R.string.cue_select,
                    hint = R.string.cue_select_hint
                )
                if (edit.node.isBranch) {
                    CueCard(
                        model = vm,
                        state = edit,
                        marker = MARKER_ENTRY,
                        title = R.string.cue_entry,
                        hint = R.string.cue_entry_hint
                    )
                }

                // Together with the 16dp spacedBy gap and the 8dp vertical padding, this leaves
                // 40dp of room below the last card when scrolled to the end.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Draws one cue's card from the model and state it is given. It reads the recorder, the cue player
 * and the per-marker maps, and it forwards record, select, use, play and delete actions to the
 * model. title and hint are string resource ids.
 */
@Composable
private fun CueCard(
    model: AppViewModel,
    state: EditState,
    marker: String,
    title: Int,
    hint: Int
) {
    // The recorder is read on each recomposition; its elapsedMs and level are only read further
    // down while this card is recording.
    val recorder = model.recorder
    // The recorder is shared by every cue card, so a card counts as recording only when the
    // recorder is running and the recording marker is this card's. Without the marker check,
    // both the select and entry cards would pulse at once.
    val recording = recorder.recording && state.recordingMarker == marker
    // A marker with no entry in the map is treated as having no takes. That hides the take list
    // and shows the no_takes hint.
    val takes = state.takes[marker] ?: emptyList()
    // A null selection means no row is highlighted and no action row is shown.
    val selectedFile = state.selected[marker]
    // The cue file that is currently playing, if any.
    val playing = model.cues.current
    // The flag is remembered per card, so a denial raised from one card shows its message only on
    // that card. In this code it is only ever set, from the permission result callback.
    val permissionDenied = remember { mutableStateOf(false) }

    // Holds the take waiting for delete confirmation; while it is non-null the dialog further down
    // is shown.
    var deleteTarget by remember { mutableStateOf<Take?>(null) }

    // Microphone runtime permission. Denial leaves the screen usable; the
    // user is pointed to Settings.
    val context = LocalContext.current
    // On a grant the callback calls toggleRecord straight away, so the tap that triggered the
    // request also starts recording without a second tap.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            model.toggleRecord(marker)
        } else {
            permissionDenied.value = true
        }
    }
    // recording, context and launcher are remember keys, so the lambda is rebuilt whenever one
    // changes and never acts on a stale captured value.
    val onRecord: () -> Unit = remember(model, marker, recording, context, launcher) {
        {
            // Stopping skips the permission check and is tested first. Only starting a recording
            // needs the microphone.
            if (recording) {
                model.toggleRecord(marker)
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                model.toggleRecord(marker)
            } else {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    // The card is white whatever the theme's surface color, so it stands apart from the
    // background-colored screen behind it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(title), color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
            Text(stringResource(hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                RecordDisc(recording, onRecord)
                Spacer(Modifier.width(20.dp))
                // While recording, the right side shows the timer and level bar. Otherwise it
                // shows a hint, no_takes when the list is empty and record_hint when takes exist.
                if (recording) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            formatTime(recorder.elapsedMs),
                            fontSize = 24.sp,
                            color = MaterialTheme.colorScheme.error
                        )
                        Spacer(Modifier.height(6.dp))
                        Box(
                            Modifier.fillMaxWidth().height(8.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Track)
                        ) {
                            // level is clamped because fillMaxWidth takes a fraction. For example,
                            // 0.35 fills 35% of the track, 1.4 fills all of it and a negative
                            // value fills none of it.
                            Box(
                                Modifier.fillMaxWidth(recorder.level.coerceIn(0f, 1f)).height(8.dp)
                                    .background(MaterialTheme.colorScheme.error)
                            )
                        }
                    }
                } else {
                    Text(
                        stringResource(if (takes.isEmpty()) R.string.no_takes else R.string.record_hint),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
            }

            if (permissionDenied.value) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.mic_denied),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error
                    )
                    // The package: URI built from this app's package name opens the system details
                    // page for this app, where the microphone permission can be turned on.
                    TextButton(onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
                        )
                    }) { Text(stringResource(R.string.open_settings)) }
                }
            }

            if (takes.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // Each take is its own row. The selected one is highlighted,
                // the active one carries a chip, and tapping a row selects it.
                takes.forEachIndexed { index, take ->
                    val isSelected = take.file == selectedFile
                    // A take counts as selected when its file equals the stored selected file, so
                    // matching goes by file and not by list position. clip comes before background
                    // and clickable, so both the highlight and the touch ripple get rounded
                    // corners. clickable comes before padding, so the padded edges also accept
                    // taps.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                else Color.Transparent
                            )
                            .clickable { model.selectTake(marker, take) }
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Per-row audition button: plays the take on its own.
                        IconButton(onClick = { model.playTake(take) }) {
                            // While this take is playing the button shows a
                            // Stop icon.
                            Icon(
                                if (playing == take.file) Icons.Rounded.Stop
                                else Icons.Rounded.PlayArrow,
                                contentDescription = stringResource(R.string.play),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                        // index + 1 makes the numbering start at one, so the first take in the
                        // list is labelled with 1.
                        Text(
                            stringResource(R.string.take_n, index + 1),
                            modifier = Modifier.weight(1f).padding(vertical = 14.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp
                        )
                        // The chip's click handler is empty, so it acts only as a badge for the
                        // active take.
                        if (take.active) {
                            AssistChip(
                                onClick = {},
                                label = { Text(stringResource(R.string.take_active)) }
                            )
                        }
                    }
                }
                // Actions for the selected take: `Use` makes it active (disabled
                // when it already is), `Play` auditions it and `Delete` removes
                // it after a confirmation dialog.
                val selected = takes.firstOrNull { it.file == selectedFile }
                // The action row appears only when the selected file matches a take in this list.
                // A null selection, or a file missing from the list, hides it.
                if (selected != null) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // enabled is false for the take that is already active, so Use can only
                        // switch to a different take.
                        FilledTonalButton(
                            onClick = { model.useTake(marker, selected) },
                            enabled = !selected.active
                        ) {
                            Text(stringResource(R.string.use_as_sound))
                        }
                        OutlinedButton(onClick = { model.playTake(selected) }) {
                            Text(stringResource(R.string.play))
                        }
                        // Delete only records the target; nothing is removed until the dialog is
                        // confirmed.
                        TextButton(onClick = { deleteTarget = selected }) {
                            Text(stringResource(R.string.delete))
                        }
                    }
                }
            }
        }
    }

    // deleteTarget is a delegated var, which Kotlin cannot smart-cast, so it is copied to a local.
    // The confirm lambda also keeps this copy after deleteTarget is cleared.
    val dt = deleteTarget
    if (dt != null) {
        // Confirm clears the target first and then calls deleteTake, so the dialog disappears on
        // the next recomposition. Dismissing the dialog or pressing Cancel only clears the target.
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text(stringResource(R.string.delete_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget = null
                    model.deleteTake(marker, dt)
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }
}

/**
 * The infinite transition runs on every call, recording or not, but its value is only applied
 * while recording. It goes from 1.0 to 1.08 over 800ms and back, so one full grow-and-shrink cycle
 * takes 1600ms.
 */
@Composable
private fun RecordDisc(recording: Boolean, onClick: () -> Unit) {
    val pulse = rememberInfiniteTransition(label = "rec")
    val scale by pulse.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "recPulse"
    )
    val factor = if (recording) scale else 1f
    Surface(
        onClick = onClick,
        modifier = Modifier
            .size(72.dp)
            .graphicsLayer {
                scaleX = factor
                scaleY = factor
            },
        shape = CircleShape,
        color = MaterialTheme.colorScheme.error
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The icon and its content description switch together with recording, so screen
            // readers announce stop while a recording runs and record otherwise.
            Icon(
                if (recording) Icons.Rounded.Stop else Icons.Rounded.Mic,
                contentDescription = stringResource(if (recording) R.string.stop_recording else R.string.record),
                modifier = Modifier.size(36.dp),
                tint = Color.White
            )
        }
    }
}
