package com.fendeno.jukebox.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import kotlin.reflect.KProperty

/**
 * The handful of device preferences, persisted in SharedPreferences and exposed as Compose-observable
 * state.
 *
 * [pin] is the app-wide admin PIN; a stored value that isn't a valid PIN falls back to [DEFAULT_PIN].
 */
class Settings(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("jukebox", Context.MODE_PRIVATE)

    /**
     * Read once at construction. A missing value, or one failing isPin such as "12345" or
     * "abc123", loads as DEFAULT_PIN.
     */
    var pin by observed(prefs.getString(KEY_PIN, null)?.takeIf { isPin(it) } ?: DEFAULT_PIN) {
        // apply() updates the in-memory prefs at once and writes to disk in the background, so the
        // setter never blocks on I/O.
        prefs.edit().putString(KEY_PIN, it).apply()
    }
    var allowVideos by observed(prefs.getBoolean(KEY_ALLOW_VIDEOS, true)) {
        prefs.edit().putBoolean(KEY_ALLOW_VIDEOS, it).apply()
    }
    var sleepMinutes by observed(prefs.getInt(KEY_SLEEP, 0)) {
        prefs.edit().putInt(KEY_SLEEP, it).apply()
    }
    /**
     * Clamped on read and again when persisted, so a stored 130 loads as 100 and the prefs file
     * never keeps a value outside 0..100.
     */
    var volume by observed(prefs.getInt(KEY_VOLUME, 80).coerceIn(0, 100)) {
        prefs.edit().putInt(KEY_VOLUME, it.coerceIn(0, 100)).apply()
    }
    var kiosk by observed(prefs.getBoolean(KEY_KIOSK, false)) {
        prefs.edit().putBoolean(KEY_KIOSK, it).apply()
    }
    var share by observed(prefs.getBoolean(KEY_SHARE, false)) {
        prefs.edit().putBoolean(KEY_SHARE, it).apply()
    }

    /** A ceiling for the volume, stored between 20 and 100. */
    var maxVolume by observed(prefs.getInt(KEY_MAX_VOLUME, 100).coerceIn(20, 100)) {
        prefs.edit().putInt(KEY_MAX_VOLUME, it.coerceIn(20, 100)).apply()
    }

    /** Day-part quiet hours, as minutes of the day (0..1439). */
    var quietEnabled by observed(prefs.getBoolean(KEY_QUIET, false)) {
        prefs.edit().putBoolean(KEY_QUIET, it).apply()
    }
    /**
     * The defaults are 1200 (20:00) and 420 (07:00), so the default window crosses midnight and
     * From is later than Until.
     */
    var quietFrom by observed(prefs.getInt(KEY_QUIET_FROM, 20 * 60).coerceIn(0, 1439)) {
        prefs.edit().putInt(KEY_QUIET_FROM, it.coerceIn(0, 1439)).apply()
    }
    var quietUntil by observed(prefs.getInt(KEY_QUIET_UNTIL, 7 * 60).coerceIn(0, 1439)) {
        prefs.edit().putInt(KEY_QUIET_UNTIL, it.coerceIn(0, 1439)).apply()
    }

    /** Whether [pin] is the out-of-the-box default. */
    val pinIsDefault: Boolean get() = pin == DEFAULT_PIN

    companion object {
        private const val KEY_PIN = "pin"
        private const val KEY_ALLOW_VIDEOS = "allow_videos"
        private const val KEY_SLEEP = "sleep"
        private const val KEY_VOLUME = "volume"
        private const val KEY_KIOSK = "kiosk"
        private const val KEY_SHARE = "share"
        private const val KEY_MAX_VOLUME = "max_volume"
        private const val KEY_QUIET = "quiet"
        private const val KEY_QUIET_FROM = "quiet_from"
        private const val KEY_QUIET_UNTIL = "quiet_until"

        /** The factory PIN. */
        const val DEFAULT_PIN = "000000"

        /**
         * isPin checks against this length, so DEFAULT_PIN has to keep the same length.
         */
        const val PIN_LENGTH = 6

        /** True for a valid, six-digit PIN. */
        fun isPin(s: String) = s.length == PIN_LENGTH && s.all { it in '0'..'9' }
    }

    // Small delegate: a Compose-observable value that writes every change through to
    // SharedPreferences, so changing a preference re-renders anything reading it.
    private fun <T> observed(initial: T, write: (T) -> Unit) = Observed(initial, write)

    private class Observed<T>(
        init: T,
        private val write: (T) -> Unit,
    ) {
        private val state = mutableStateOf(init)
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value
        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Compose state is updated before the write, so readers recompose even while the disk
            // write is still pending.
            state.value = value
            write(value)
        }
    }
}
