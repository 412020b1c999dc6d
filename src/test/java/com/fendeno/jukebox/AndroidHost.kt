package com.fendeno.jukebox

import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.fendeno.jukebox.playback.PlaybackService
import com.fendeno.jukebox.share.ShareService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment

/**
 * What Android itself does for the app under Robolectric, and no more: the all-files access that
 * the system's settings page grants, creating and binding PlaybackService when the app's
 * MediaController binds it, and creating ShareService when the app starts it.
 */
class AndroidHost {
    val app: App = ApplicationProvider.getApplicationContext()
    private val appOps = app.getSystemService(AppOpsManager::class.java)
    var playbackService: ServiceController<PlaybackService>? = null
    var shareService: ServiceController<ShareService>? = null

    init {
        // One process, one PlaybackService: an earlier test's session would keep its id.
        last?.close()
        last = this
        // A new process: the default view-model factory must not keep an earlier test's App.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // The package manager knows the app under its uid; a fresh install has no all-files access.
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        setAllFilesAccess(AppOpsManager.MODE_ERRORED)
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        playbackService = service
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app as Application).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), binder)
    }

    /** Android destroys the app's services when its process ends. */
    fun close() {
        // The app's cue ticker and sleep loop end with its process, not outlive it on the shared looper.
        app.cues.stop()
        app.playback.sleep.arm(0)
        val services = listOfNotNull(playbackService, shareService)
        playbackService = null; shareService = null
        services.forEach { runCatching { it.destroy() } }
    }

    /** The system's access page: the user allows it there. */
    fun grantAllFilesAccess() = setAllFilesAccess(AppOpsManager.MODE_ALLOWED)

    private fun setAllFilesAccess(mode: Int) =
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    /** Creates and starts the services the app asked for since the last call, as Android would. */
    fun startRequestedServices() {
        while (true) {
            val intent = shadowOf(app as Application).nextStartedService ?: break
            if (intent.component?.className == ShareService::class.java.name) {
                val c = shareService ?: Robolectric.buildService(ShareService::class.java, intent).create()
                shareService = c
                c.withIntent(intent).startCommand(0, 1)
            }
        }
        shadowOf(app as Application).nextStoppedService?.let { stopped ->
            if (stopped.component?.className == ShareService::class.java.name) {
                shareService?.destroy(); shareService = null
            }
        }
    }

    /** Lets time pass in small steps, on the main thread and the app's own threads, until [ok] holds. */
    fun until(what: String, ok: () -> Boolean) {
        repeat(2000) { if (ok()) return; idle(10); Thread.sleep(5) }
        throw AssertionError("timed out waiting for $what")
    }

    /** Lets [ms] of time pass on the main thread. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        startRequestedServices()
    }

    companion object {
        private var last: AndroidHost? = null

        /** The Compose semantics nodes under [root], top to bottom, laid out first as a display's frame would. */
        @OptIn(ExperimentalComposeUiApi::class)
        fun semanticsNodes(root: View): List<SemanticsNode> {
            val out = mutableListOf<SemanticsNode>()
            fun walk(node: SemanticsNode) {
                out += node
                node.children.forEach(::walk)
            }
            fun find(v: View) {
                if (v is ViewRootForTest) walk(v.apply { measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode)
                if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
            }
            find(root)
            return out
        }

        /** The texts the screen shows, top to bottom. */
        fun screenTexts(root: View): List<String> = semanticsNodes(root).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
    }
}
