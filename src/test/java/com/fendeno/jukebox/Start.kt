package com.fendeno.jukebox

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start under Robolectric, its host: `mvn test -Dtest=Start -Dseconds=60 [-Dshare=true]`.
 * App and MainActivity are created as Android creates them; the gate's button is answered by
 * granting access; then the app runs for the given seconds, printing what the screen shows and the
 * share's addresses whenever they change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class Start {
    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "10").toLong()
        val host = AndroidHost()
        if (System.getProperty("share") == "true") host.app.settings.share = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        var shown = ""
        fun show() {
            host.idle(100)
            val texts = AndroidHost.screenTexts(activity.window.decorView).joinToString(" | ")
            val share = host.app.share.state.let { s ->
                listOfNotNull(s.hostUrl, s.addressUrl, s.secureUrl, s.error?.let { "share error: $it" }).joinToString(" ")
            }
            val now = "screen: $texts" + if (share.isNotEmpty()) "\nshare: $share" else ""
            if (now != shown) println(now).also { shown = now }
        }
        show()
        // The gate's button opens the system's access page, where the grown-up allows access.
        activity.openAllFilesAccess()
        host.grantAllFilesAccess()
        controller.pause().resume()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            show()
            Thread.sleep(100)
        }
        controller.pause().stop().destroy()
    }
}
