package com.fendeno.jukebox.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Kiosk mode: keeps the screen on and hides the system bars. Lock task is best-effort; when
 * startLockTask/stopLockTask throws, the failure is ignored.
 */
object Kiosk {
    /** Layer immersive mode and keep-screen-on onto [activity]; lock task is best-effort. */
    fun apply(activity: Activity, on: Boolean) = if (on) enter(activity) else exit(activity)

    private fun enter(activity: Activity) {
        // Locking is attempted only when no lock task mode is active. Failures are dropped so the
        // screen flag and bar hiding below still apply.
        runCatching { if (lockState(activity) == ActivityManager.LOCK_TASK_MODE_NONE) activity.startLockTask() }
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bars(activity).apply {
            // A swipe shows the bars briefly, and they hide again on their own.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun exit(activity: Activity) {
        // Stops only when some lock task mode is active. A failure still lets the flag and the
        // bars be restored.
        runCatching { if (lockState(activity) != ActivityManager.LOCK_TASK_MODE_NONE) activity.stopLockTask() }
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bars(activity).show(WindowInsetsCompat.Type.systemBars())
    }

    private fun lockState(activity: Activity) =
        (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState

    private fun bars(activity: Activity) =
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
}
