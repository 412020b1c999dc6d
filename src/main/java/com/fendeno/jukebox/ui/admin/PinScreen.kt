/*
 * A modal PIN pad for the admin area that keeps no PIN state of its own: it reads vm.pin and sends
 * every keypad tap and hardware key to vm.pinDigit, vm.pinBackspace or vm.pinCancel. PinScreen
 * draws a dimmed backdrop holding a card with a title chosen by mode, a row of dots, a status line
 * and the keypad. Dots draws one filled dot per entered digit, and Keypad builds its buttons from
 * KeyCap. A change in errorCount triggers a haptic tick and a shake. A positive lockedSeconds
 * disables the digit and backspace keys.
 */
package com.fendeno.jukebox.ui.admin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendeno.jukebox.R
import com.fendeno.jukebox.settings.Settings
import com.fendeno.jukebox.ui.AppViewModel
import com.fendeno.jukebox.ui.PinMode
import com.fendeno.jukebox.ui.theme.AccentMid
import com.fendeno.jukebox.ui.theme.Track
import com.fendeno.jukebox.ui.theme.Key as keyColor

import kotlin.math.PI
import kotlin.math.sin

@Composable
fun PinScreen(vm: AppViewModel, mode: PinMode) {
    val pin = vm.pin

    // On each new wrong guess: a haptic tick plus a damped shake of the dots.
    val haptic = LocalHapticFeedback.current
    val shake = remember { Animatable(0f) }
    // Keyed on errorCount, so the effect reruns only when that count changes. A count of zero or
    // less, as before any wrong guess, skips the feedback. snapTo(0f) restarts the shake from rest
    // even if an earlier shake is still running.
    LaunchedEffect(pin.errorCount) {
        if (pin.errorCount <= 0) return@LaunchedEffect
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        shake.snapTo(0f)
        shake.animateTo(1f, spring(dampingRatio = 0.3f, stiffness = 600f))
    }
    val requester = remember { FocusRequester() }
    // Runs once on first composition so key events reach onKeyEvent without a tap first. The
    // request only works because focusable() follows focusRequester on the same element.
    LaunchedEffect(Unit) { requester.requestFocus() }

    // Tapping the dimmed backdrop cancels. indication = null stops any ripple from showing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { vm.pinCancel() }
            .focusRequester(requester)
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown is handled, so each press acts once. Returning true consumes the
                // event. For digits, the code point minus '0' gives the value: '7' is 55 - 48 = 7,
                // which is in range. Letters and other keys fall outside 0..9 and return false.
                when {
                    e.key == Key.Backspace -> { vm.pinBackspace(); true }
                    e.key == Key.Escape -> { vm.pinCancel(); true }
                    (e.utf16CodePoint - '0'.code) in 0..9 -> {
                        vm.pinDigit(e.utf16CodePoint - '0'.code); true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The empty clickable consumes taps on the card, so they don't fall through to the
        // backdrop's cancel handler.
        Surface(
            modifier = Modifier
                .width(360.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.background
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Unlock and New are compared as values. Repeat is matched with `is`, so any
                // Repeat instance gets the repeat title.
                val title = when (mode) {
                    PinMode.Unlock -> stringResource(R.string.admin_area)
                    PinMode.New -> stringResource(R.string.new_pin)
                    is PinMode.Repeat -> stringResource(R.string.repeat_pin)
                }
                Text(title, fontSize = 22.sp, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(20.dp))

                // Decaying sine offset of up to 12 dp that reaches zero when the shake ends.
                val shakeX = (sin(shake.value * PI * 3) * (1f - shake.value) * 12f).toFloat()
                // Example: at shake.value 0.5, sin(1.5π) is -1, and -1 × 0.5 × 12 gives -6.
                // translationX is in pixels, so the dp value is multiplied by density.
                Dots(pin.entered.length, pin.error, Modifier.graphicsLayer { translationX = shakeX * density })

                Spacer(Modifier.height(8.dp))
                // Branches are checked in priority order: lockout first, then a wrong PIN, then
                // the default-PIN hint, which shows only in Unlock mode. Otherwise a blank space
                // keeps the status line drawn.
                val status = when {
                    // lockedSeconds is both the plural quantity and the format argument. For
                    // example, 1 selects the singular form and prints 1.
                    pin.lockedSeconds > 0 -> pluralStringResource(R.plurals.pin_locked, pin.lockedSeconds, pin.lockedSeconds)
                    pin.error -> stringResource(R.string.pin_wrong)
                    mode == PinMode.Unlock && vm.settings.pinIsDefault -> stringResource(R.string.pin_hint_default)
                    else -> " "
                }
                Text(
                    status,
                    fontSize = 14.sp,
                    color = if (pin.error || pin.lockedSeconds > 0) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )

                Spacer(Modifier.height(20.dp))
                // Digit and backspace keys work only while lockedSeconds is 0. Cancel stays active
                // inside Keypad.
                Keypad(
                    enabled = pin.lockedSeconds == 0,
                    onDigit = vm::pinDigit,
                    onBackspace = vm::pinBackspace,
                    onCancel = vm::pinCancel
                )
            }
        }
    }
}

/**
 * Draws Settings.PIN_LENGTH dots, each a Track-colored circle with a colored circle on top. The
 * top circle is full size when its index is below count and shrunk almost to nothing otherwise.
 * With count 3, dots 0–2 show filled and the rest look empty. A count above the length just fills
 * every dot.
 */
@Composable
private fun Dots(count: Int, error: Boolean, modifier: Modifier = Modifier) {
    // Screen readers get the entered length out of six digits.
    val a11y = pluralStringResource(R.plurals.pin_digits, count, count, Settings.PIN_LENGTH)
    Row(
        modifier.semantics { contentDescription = a11y },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        repeat(Settings.PIN_LENGTH) { i ->
            val scale by animateFloatAsState(if (i < count) 1f else 0.001f, tween(120), label = "dot$i")
            Box(
                Modifier.size(16.dp).background(Track, CircleShape)
            ) {
                Box(
                    Modifier
                        .size(16.dp)
                        .graphicsLayer { scaleX = scale; scaleY = scale }
                        .background(if (error) MaterialTheme.colorScheme.error else AccentMid, CircleShape)
                )
            }
        }
    }
}

/**
 * Lays out digits 1–9 in three rows, then a bottom row of Cancel, 0 and Backspace. Each digit
 * lambda captures its own d, so each key sends its own value.
 */
@Composable
private fun Keypad(enabled: Boolean, onDigit: (Int) -> Unit, onBackspace: () -> Unit, onCancel: () -> Unit) {
    val rows = listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        for (row in rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (d in row) {
                    KeyCap(enabled, { onDigit(d) }) {
                        Text("$d", fontSize = 24.sp, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Cancel is passed true rather than enabled, so the user can leave the screen during a
            // lockout.
            KeyCap(true, onCancel, contentDescription = stringResource(R.string.cancel)) {
                Text(stringResource(R.string.cancel), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            }
            KeyCap(enabled, { onDigit(0) }) {
                Text("0", fontSize = 24.sp, color = MaterialTheme.colorScheme.onSurface)
            }
            KeyCap(enabled, onBackspace, contentDescription = stringResource(R.string.backspace)) {
                Icon(Icons.Filled.Backspace, null, tint = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

/**
 * A fixed 96×64 dp key. The semantics label is added only when contentDescription is given. The
 * icon-only Backspace key depends on it, because its Icon passes null. When enabled is false,
 * Surface ignores onClick and the key color drops to half alpha.
 */
@Composable
private fun KeyCap(
    enabled: Boolean,
    onClick: () -> Unit,
    contentDescription: String? = null,
    content: @Composable () -> Unit
) {
    val labeled = contentDescription?.let { Modifier.semantics { this.contentDescription = it } } ?: Modifier
    Surface(
        onClick = onClick,
        modifier = Modifier.size(96.dp, 64.dp).then(labeled),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = keyColor.copy(alpha = if (enabled) 1f else 0.5f)
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}
