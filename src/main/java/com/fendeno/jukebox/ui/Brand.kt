/*
 * Shows the hub logo, clipped to a square with rounded corners, and by default the upper-cased
 * suite name stacked above the tool name beside it. Passing compact leaves only the logo. The size
 * parameter sets the logo's side in dp.
 */
package com.fendeno.jukebox.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.fendeno.jukebox.R

/** Hub logo, followed by the suite and tool names unless compact. */
@Composable
fun BrandMark(modifier: Modifier = Modifier, size: Int = 40, compact: Boolean = false) {
    // The caller's modifier goes on this outer row, and the logo and text column share its
    // vertical center line.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // A null content description keeps the logo out of accessibility announcements. The corner
        // radius uses integer division: size 40 gives 10dp, while size 30 gives 7dp rather than
        // 7.5.
        Image(
            painter = painterResource(R.drawable.logo_hub),
            contentDescription = null,
            modifier = Modifier.size(size.dp).clip(RoundedCornerShape((size / 4).dp)),
        )
        // In compact mode both the spacer and the text column are skipped.
        if (!compact) {
            Spacer(Modifier.width(10.dp))
            Column {
                // The suite name is drawn smaller, muted and letter-spaced by 0.08em.
                Text(
                    stringResource(R.string.suite_name).uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    letterSpacing = 0.08.em,
                    maxLines = 1,
                )
                // Both text lines are capped at one line.
                Text(
                    stringResource(R.string.tool_name),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}
