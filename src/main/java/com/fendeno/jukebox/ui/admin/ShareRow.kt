/*
 * Renders a settings row whose switch turns sharing on or off, and shows the sharing status taken
 * from a ShareState. The row reports toggles through onChange and only displays the checked value
 * and state it is given. While sharing runs, the row shows the host, address and optional secure
 * URLs as text. If an address URL exists, a QR code for it appears beside them, built by qrBitmap
 * and cached per URL by QrImage.
 */
package com.fendeno.jukebox.ui.admin

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.fendeno.jukebox.R
import com.fendeno.jukebox.share.ShareState

@Composable
fun ShareRow(checked: Boolean, state: ShareState, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(stringResource(R.string.share_title)) },
        supportingContent = {
            Column {
                Text(stringResource(R.string.share_hint))
                // Branch order sets priority: an error shows even if starting or running is also
                // true, and starting hides the running details; with none of the three set, only
                // the hint is shown.
                when {
                    state.error != null -> {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            stringResource(R.string.share_error, state.error),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    state.starting -> {
                        Spacer(Modifier.height(6.dp))
                        Text(stringResource(R.string.share_starting))
                    }
                    state.running -> {
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The QR code and its gap appear only when addressUrl is non-null;
                            // otherwise the text column starts at the row's leading edge.
                            state.addressUrl?.let { url ->
                                QrImage(url, Modifier.size(132.dp))
                                Spacer(Modifier.width(16.dp))
                            }
                            Column {
                                state.hostUrl?.let {
                                    Text(
                                        it,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 18.sp,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                                state.addressUrl?.let {
                                    Text(
                                        it,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 18.sp,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(stringResource(R.string.share_pin_note))
                                // The secure URL block, with its own note, is added only when
                                // secureUrl is set.
                                state.secureUrl?.let {
                                    Spacer(Modifier.height(8.dp))
                                    Text(stringResource(R.string.share_secure_note))
                                    Text(
                                        it,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 16.sp,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        // The whole row handles toggling, so the switch itself takes no callback.
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
    )
}

@Composable
private fun QrImage(url: String, modifier: Modifier = Modifier) {
    // Keyed on url, so the QR is encoded again only when the URL changes, not on every
    // recomposition; the 264 px bitmap is drawn into whatever size the modifier gives, 132 dp from
    // ShareRow.
    val bitmap = remember(url) { qrBitmap(url, 264) }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = url,
        modifier = modifier,
    )
}

private fun qrBitmap(text: String, size: Int): Bitmap {
    // The MARGIN hint asks ZXing for a one-module quiet zone around the code, and the width and
    // height ask for a size by size matrix.
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1),
    )
    val pixels = IntArray(size * size)
    // Pixels are filled row by row: index i maps to x = i % size and y = i / size, so with size
    // 264 index 265 is x 1, y 1. Set modules get the opaque dark colour and all other pixels
    // opaque white.
    for (i in pixels.indices) {
        pixels[i] = if (matrix.get(i % size, i / size)) 0xFF2C2C36.toInt() else 0xFFFFFFFF.toInt()
    }
    // ARGB_8888 matches the packed alpha-red-green-blue ints written above, so each pixel keeps
    // its full opacity.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
