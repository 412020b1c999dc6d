/*
 * Shows a full-screen gate asking the user to grant all-files storage access, with a centered
 * logo, a title, body text naming the library folder and two actions. The main button only calls
 * the caller's openAllFilesAccess callback, and nothing here checks or observes whether access was
 * granted. The secondary button sets a local remembered flag that opens a bottom sheet repeating
 * the same folder path. That path comes from vm.library.root and is read again on each
 * recomposition.
 */
package com.fendeno.jukebox.ui.gate

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.fendeno.jukebox.R
import com.fendeno.jukebox.ui.AppViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorageGateScreen(vm: AppViewModel, openAllFilesAccess: () -> Unit) {
    // Both the body text and the sheet use this value, so they always show the same folder.
    val path = vm.library.root.absolutePath
    // Plain remember keeps the flag across recompositions, but it resets to false when the
    // activity is recreated, such as on rotation.
    var showPathSheet by remember { mutableStateOf(false) }
    // Insets padding comes before the scroll, so scrolling content stays inside the safe drawing
    // area, and the outer 32dp padding is applied inside the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative only: a null contentDescription keeps accessibility services from announcing
        // it.
        Image(
            painter = painterResource(R.drawable.logo_hub),
            contentDescription = null,
            modifier = Modifier
                .size(160.dp)
                .clip(RoundedCornerShape(40.dp)),
        )
        Spacer(Modifier.height(32.dp))
        // Caps the text block at 560dp so lines stay readable on tablets; narrower screens get no
        // extra constraint.
        Column(
            modifier = Modifier.widthIn(max = 560.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        Text(stringResource(R.string.gate_title), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // The path fills the format argument of gate_body, so that string resource must declare
        // exactly one placeholder.
        Text(stringResource(R.string.gate_body, path), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))
        // Tapping this does not change any state here, so the gate stays visible until the caller
        // stops composing this screen.
        Button(onClick = openAllFilesAccess, modifier = Modifier.height(56.dp)) {
            Icon(Icons.Outlined.FolderOpen, contentDescription = null)
            Spacer(Modifier.size(10.dp))
            Text(stringResource(R.string.gate_allow))
        }
        Spacer(Modifier.height(8.dp))
        // This button only opens the sheet; it requests no permission.
        TextButton(onClick = { showPathSheet = true }) {
            Icon(Icons.Outlined.Info, contentDescription = null)
            Spacer(Modifier.size(6.dp))
            Text(stringResource(R.string.gate_where))
        }
        }
    }

    // Sheet explaining where the library folder lives
    if (showPathSheet) {
        // Visibility depends only on showPathSheet, so clearing it here is what removes the sheet
        // after a swipe or scrim tap.
        ModalBottomSheet(onDismissRequest = { showPathSheet = false }) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp).padding(bottom = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.gate_where), style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                // Shown raw in monospace rather than through a string resource, so it appears
                // unchanged in every locale.
                Text(path, style = MaterialTheme.typography.bodyLarge, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.gate_where_body), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
