/*
 * Draws a volume control and reports each requested level through onVolume, holding no state of
 * its own. The current volume decides how many of five segments are lit. Tapping segment i
 * requests i times VOLUME_STEP. The side discs request the current volume minus or plus
 * VOLUME_STEP, passed on without clamping, so values outside 0..100 can reach onVolume.
 */
package com.fendeno.jukebox.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.fendeno.jukebox.R
import com.fendeno.jukebox.ui.Disc
import com.fendeno.jukebox.ui.DiscSmall
import com.fendeno.jukebox.ui.theme.AccentMid
import com.fendeno.jukebox.ui.theme.Track

/** Volume change per step; five segments cover 0..100. */
const val VOLUME_STEP = 20

/** Volume control: minus disc, five clickable segments, plus disc. */
@Composable
fun VolumeCluster(
    volume: Int,
    onVolume: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Number of lit segments, rounded to the nearest step.
    val lit = ((volume + VOLUME_STEP / 2) / VOLUME_STEP).coerceIn(0, 5)
    // Read here, outside the semantics block, because stringResource is composable and cannot be
    // called inside that lambda.
    val label = stringResource(R.string.volume)

    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Disc(
            Icons.Rounded.Remove,
            stringResource(R.string.volume_down),
            DiscSmall,
        ) { onVolume(volume - VOLUME_STEP) }

        Spacer(Modifier.width(10.dp))

        // Gives the five segments one shared description, built from the label and the raw volume
        // number.
        Row(
            Modifier
                .height(64.dp)
                .semantics { contentDescription = "$label $volume %" },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The range 1..5 matches the upper bound used when computing lit, so every possible
            // lit count maps onto existing segments.
            for (i in 1..5) {
                // Segment i is lit when i <= lit. For volume 50, lit is (50 + 10) / 20 = 3, so
                // segments 1 to 3 use AccentMid and segments 4 and 5 use Track. Tapping segment 4
                // requests 80.
                Surface(
                    Modifier
                        .size(28.dp, 20.dp)
                        .clickable { onVolume(i * VOLUME_STEP) },
                    shape = RoundedCornerShape(50),
                    color = if (i <= lit) AccentMid else Track,
                ) {}
            }
        }

        Spacer(Modifier.width(10.dp))

        Disc(
            Icons.Rounded.Add,
            stringResource(R.string.volume_up),
            DiscSmall,
        ) { onVolume(volume + VOLUME_STEP) }
    }
}
