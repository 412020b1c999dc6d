package com.fendeno.jukebox

import android.app.Application
import android.content.Context
import android.os.Environment
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.memory.MemoryCache
import com.fendeno.jukebox.library.LibraryRepository
import com.fendeno.jukebox.library.Scanner
import com.fendeno.jukebox.playback.CuePlayer
import com.fendeno.jukebox.playback.Playback
import com.fendeno.jukebox.settings.Settings
import com.fendeno.jukebox.share.Share
import java.io.File

/**
 * Application object — the manual composition root.
 *
 * Dependencies are created lazily on first use so cold start only pays for what
 * is touched. One [Settings], one [library], one [Playback], one [CuePlayer],
 * one [Share] live for the whole process; the activity, service and viewmodel
 * all reach them through this.
 *
 * The library location is FIXED: [LIBRARY_DIR] under external storage.
 */
class App : Application(), SingletonImageLoader.Factory {

    /**
     * The path is relative; libraryRoot resolves it against external storage on every read.
     */
    companion object {
        /** Single canonical library root, relative to external storage. */
        const val LIBRARY_DIR = "fendeno/jukebox"
    }

    val settings: Settings by lazy { Settings(this) }

    /** Absolute path of the library root under external storage. */
    val libraryRoot: File
        get() = File(Environment.getExternalStorageDirectory(), LIBRARY_DIR)

    /**
     * The root label is passed as a lambda, so the string resource is read only when the
     * repository invokes it, not at construction.
     */
    val library: LibraryRepository by lazy {
        // Cover thumbnail bounds are resolved by the Android implementation.
        LibraryRepository(libraryRoot, { getString(R.string.library_root) }, Scanner(AndroidCoverBounds))
    }

    val playback: Playback by lazy {
        // Kotlin's default lazy is synchronized, so the first access here also builds settings and
        // library exactly once, whichever thread gets there first.
        Playback(this, settings, library)
    }

    val cues: CuePlayer by lazy { CuePlayer(this) }

    /**
     * Touching share pulls in settings, library and playback, so it is the most expensive first
     * access.
     */
    val share: Share by lazy { Share(this, settings, library, playback) }

    // Covers are kept in memory only (no disk cache).
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .diskCache(null)
            .memoryCache { MemoryCache.Builder().maxSizePercent(context, 0.25).build() }
            .build()

}
