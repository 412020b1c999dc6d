@file:JvmName("MainActivityKt")

package com.fendeno.jukebox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.dp

/**
 * Touch tuning for the kid UI: a 20dp touch slop so hand jitter while tapping
 * doesn't cancel the tap, and a longer 800ms long-press timeout.
 */
@Composable
fun KidViewConfiguration(content: @Composable () -> Unit) {
    val base = LocalViewConfiguration.current
    val density = LocalDensity.current
    // The tuned configuration is rebuilt only when the base configuration or the density changes.
    // Every other value delegates to base.
    val tuned = remember(base, density) {
        object : ViewConfiguration by base {
            override val touchSlop: Float
                get() = with(density) { 20.dp.toPx() }
            override val longPressTimeoutMillis: Long
                get() = 800L
        }
    }
    CompositionLocalProvider(LocalViewConfiguration provides tuned, content = content)
}
