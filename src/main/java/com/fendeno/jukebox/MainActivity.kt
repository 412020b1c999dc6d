package com.fendeno.jukebox

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.dp
import com.fendeno.jukebox.kiosk.Kiosk
import com.fendeno.jukebox.share.ShareService
import com.fendeno.jukebox.ui.AppRoot
import com.fendeno.jukebox.ui.AppViewModel
import com.fendeno.jukebox.ui.Host
import com.fendeno.jukebox.ui.theme.PlayerTheme

/**
 * The single activity. Houses the Compose tree and is the kiosk anchor.
 *
 * A storage re-check runs on resume so returning from the "all-files access"
 * settings flow is picked up.
 */
class MainActivity : ComponentActivity(), Host {

    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Bind now so the mirror is live; keep it running if auto-sharing.
        vm.playback.connect()
        // Both running and starting are checked so a recreated activity does not issue a second
        // start while one is still in flight.
        if (vm.settings.share && !vm.share.state.running && !vm.share.state.starting) {
            ShareService.start(this)
        }

        // Arm the sleep timer on a fresh start only, so it never re-triggers
        // on rotation (where onCreate runs again).
        //
        // QA hook: in debuggable builds a sleep_test_seconds int extra OVERRIDES
        // that and arms the countdown for that many seconds.
        if (savedInstanceState == null) {
            // This is a bitmask test on the application flags. Non-debuggable builds always take
            // the 0 branch, so the extra is ignored there.
            val testSeconds = if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                intent.getIntExtra(EXTRA_SLEEP_TEST_SECONDS, 0)
            } else {
                0
            }
            // A missing, zero or negative extra falls through to the configured sleep minutes.
            if (testSeconds > 0) {
                // Multiplying by a Long keeps the product out of Int range. For example, 90
                // seconds becomes 90000 ms.
                vm.playback.sleep.armMs(testSeconds * 1000L)
            } else {
                vm.playback.sleep.arm(vm.settings.sleepMinutes)
            }
        }

        setContent {
            PlayerTheme {
                KidViewConfiguration {
                    AppRoot(vm = vm, host = this)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-check scoped storage: the user may have just granted all-files access.
        vm.recheckStorage()
        // (Re)apply kiosk mode on every resume.
        Kiosk.apply(this, vm.settings.kiosk)
    }

    // ---- Host impl ----

    override fun openAllFilesAccess() {
        // The package URI targets this app's own entry in the all-files access settings.
        val intent = Intent(
            "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
            Uri.parse("package:$packageName")
        )
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No per-app screen: fall back to the general all-files access list.
            startActivity(Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"))
        }
    }

    /**
     * Hardware transport keys (BT remote / headset). Stop, next and previous are
     * always consumed; play/pause keys only while audio is active (including
     * paused) and passed on otherwise.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_NEXT -> { vm.playback.next(); true }
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { vm.playback.prev(); true }
        KeyEvent.KEYCODE_MEDIA_STOP -> { vm.stopPlayback(); true }
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
            // When nothing is active, returning super leaves the key unconsumed for the default
            // handling.
            if (vm.playback.state.active) { vm.playback.togglePause(); true }
            else super.onKeyDown(keyCode, event)
        }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun applyKiosk(on: Boolean) { Kiosk.apply(this, on) }

    override fun exitApp() {
        // Kiosk mode is switched off before the task is finished and removed.
        Kiosk.apply(this, false)
        finishAndRemoveTask()
    }

    companion object {
        /**
         * @suppress QA extra: arm the sleep-timer countdown in SECONDS at launch
         * (overrides the setting). Ignored unless the app is debuggable.
         */
        const val EXTRA_SLEEP_TEST_SECONDS = "sleep_test_seconds"
    }
}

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
