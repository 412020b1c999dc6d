package com.fendeno.jukebox.share

import java.io.IOException
import java.security.SecureRandom

/**
 * Logins for the shared-library server.
 *
 * The PIN is the whole credential, so a login is: compare it, and hand back a random token that
 * later requests present.
 *
 * Tokens live in memory and vanish when the app stops. Wrong guesses are counted, and enough of
 * them lock logins for a while.
 */
class Auth(private val pin: () -> String) {

    private val tokens = HashSet<String>()
    private var wrongTries = 0
    private var lockedUntil = 0L
    private val random = SecureRandom()

    @Synchronized
    fun valid(token: String?) = token != null && token in tokens

    /** Checks [given] against the PIN; on success hands out a random 48-character hex token. */
    @Synchronized
    @Throws(IOException::class)
    fun login(given: String): Login {
        val now = System.currentTimeMillis()
        // Rounds the remaining time up to whole seconds. With 1500 ms left this gives 2, and with
        // 1 ms left it gives 1, never 0.
        if (now < lockedUntil) return Login.Locked(((lockedUntil - now + 999) / 1000))
        // pin() is read on every attempt, so a changed PIN applies at once. Tokens already issued
        // stay valid.
        if (given != pin()) {
            // The fifth wrong guess in a row locks logins for 30 s and resets the count. Attempts
            // made during the lock are not counted.
            if (++wrongTries >= MAX_TRIES) {
                wrongTries = 0
                lockedUntil = now + LOCK_MS
            }
            return Login.Wrong
        }
        wrongTries = 0
        // 24 random bytes, each formatted as two hex digits, give 48 characters.
        val bytes = ByteArray(24).also(random::nextBytes)
        val token = bytes.joinToString("") { "%02x".format(it) }
        tokens.add(token)
        return Login.Ok(token)
    }

    sealed interface Login {
        data class Ok(val token: String) : Login
        data object Wrong : Login
        data class Locked(val seconds: Long) : Login
    }

    private companion object {
        const val MAX_TRIES = 5
        const val LOCK_MS = 30_000L
    }
}
