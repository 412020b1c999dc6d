package com.fendeno.jukebox.playback

import java.util.Calendar

// Quiet hours: a daily local-time window, entered as "HH:mm" text. Pure logic.
object QuietHours {
    // Parses "HH:mm" (24h) into minutes-since-midnight.
    fun parse(text: String): Int? {
        val m = Regex("""^\s*(\d{1,2}):(\d{2})\s*$""").find(text) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        // The regex accepts "24:00" or "7:60", so those are rejected here. A non-null result is
        // always in 0..1439.
        if (h !in 0..23 || min !in 0..59) return null
        return h * 60 + min
    }

    /**
     * Hours wrap modulo 24, so 1500 minutes is labelled "01:00".
     */
    fun label(minutes: Int): String =
        "%02d:%02d".format((minutes / 60) % 24, minutes % 60)

    fun nowMinutes(): Int {
        val c = Calendar.getInstance()
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    // True when `nowMinutes` falls inside [from, until). A window with from == until is
    // empty (never quiet); one with from > until wraps midnight (e.g. 22:00→07:00).
    fun isQuiet(nowMinutes: Int, from: Int, until: Int): Boolean = when {
        from == until -> false
        from < until -> nowMinutes in from until until
        else -> nowMinutes >= from || nowMinutes < until
    }
}
